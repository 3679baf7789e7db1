package com.talvodor.talvodor

// Pushes the final config text to the core's controller
internal fun putFinalMihomoConfig(service : KeqdisVpnService, port : Int, secret : String, finalText : String) =
    service.putMihomoConfig(port, secret, finalText)
