/*
 * libtalvodor_native.so: the app's own native library, used by
 * com.talvodor.talvodor.NativeHelper. It starts the proxy cores (Xray, Mihomo) as
 * child processes, copies their output into <dataRoot>/core_logs.txt through a
 * level filter, counts notable core log lines, and can move the process off the
 * slower ("efficiency") CPU cores.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <sched.h>
#include <signal.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/uio.h>
#include <sys/wait.h>
#include <unistd.h>

/* Levels: 0 debug, 1 info, 2 warning, 3 error, 4 silent. */
#define LEVEL_SILENT 4

static atomic_long dial_failures;  /* core lines reporting a failed dial */
static atomic_long tun_ready;      /* core lines reporting the TUN ready */
/* The last level given to nativeSetCoreLogLevel; a core's output is filtered with the level that
 * core was started with (struct core), so a probe core cannot quiet the session core's log. */
static atomic_int filter_level = 1;

/* One running core, owned by its reader thread. */
struct core {
    pid_t pid;
    int out_fd;     /* read end of the child's stdout+stderr pipe */
    char *log_path; /* <dataRoot>/core_logs.txt */
    char *prefix;
    char *label;
    int level;      /* lines below the level the core was started with are not logged */
};

/* ---- CPU selection ---- */

static long read_max_freq(int cpu)
{
    char path[96];
    long freq = -1;
    snprintf(path, sizeof path, "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", cpu);
    FILE *f = fopen(path, "re");
    if (f) {
        if (fscanf(f, "%ld", &freq) != 1)
            freq = -1;
        fclose(f);
    }
    return freq;
}

JNIEXPORT jboolean JNICALL
Java_com_talvodor_talvodor_NativeHelper_nativeAvoidEfficiencyCores(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    char online[256] = "";
    long freq[CPU_SETSIZE];
    long best = -1, lowest = -1;

    FILE *f = fopen("/sys/devices/system/cpu/online", "re");
    if (!f)
        return JNI_FALSE;
    if (!fgets(online, sizeof online, f))
        online[0] = '\0';
    fclose(f);

    for (int cpu = 0; cpu < CPU_SETSIZE; cpu++)
        freq[cpu] = -1;
    /* The online list is a set of ranges such as "0-3,6". Unreadable CPUs are ignored. */
    for (char *p = online; *p;) {
        char *end;
        long first = strtol(p, &end, 10), last = first;
        if (end == p)
            break;
        if (*end == '-')
            last = strtol(end + 1, &end, 10);
        for (long cpu = first; cpu <= last && cpu < CPU_SETSIZE; cpu++) {
            freq[cpu] = read_max_freq((int)cpu);
            if (freq[cpu] > 0 && freq[cpu] > best)
                best = freq[cpu];
            if (freq[cpu] > 0 && (lowest < 0 || freq[cpu] < lowest))
                lowest = freq[cpu];
        }
        p = (*end == ',') ? end + 1 : end;
    }
    if (best <= 0 || best == lowest)
        return JNI_FALSE; /* uniform or unknown frequencies (e.g. a VM): leave affinity alone */

    cpu_set_t fast, current;
    CPU_ZERO(&fast);
    for (int cpu = 0; cpu < CPU_SETSIZE; cpu++)
        if (freq[cpu] == best)
            CPU_SET(cpu, &fast);
    if (sched_getaffinity(0, sizeof current, &current) == 0 && CPU_EQUAL(&fast, &current))
        return JNI_FALSE;
    return sched_setaffinity(0, sizeof fast, &fast) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---- Counters and log level ---- */

JNIEXPORT jlong JNICALL
Java_com_talvodor_talvodor_NativeHelper_nativeDialFailures(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return (jlong)atomic_load(&dial_failures);
}

JNIEXPORT jlong JNICALL
Java_com_talvodor_talvodor_NativeHelper_nativeTunReadyCount(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return (jlong)atomic_load(&tun_ready);
}

static int clamp_level(int level)
{
    return level < 0 ? 0 : level > LEVEL_SILENT ? LEVEL_SILENT : level;
}

JNIEXPORT void JNICALL
Java_com_talvodor_talvodor_NativeHelper_nativeSetCoreLogLevel(JNIEnv *env, jclass cls, jint level)
{
    (void)env;
    (void)cls;
    atomic_store(&filter_level, clamp_level(level));
}

/* ---- Core output handling ---- */

/* Level of an Xray ("[Warning]") or Mihomo ("level=warning") line; -1 if none is found.
 * The earliest marker in the line wins, so message text cannot override it. */
static int line_level(const char *line)
{
    static const char *const markers[] = {"[debug]", "[info]", "[warning]", "[error]",
                                          "level=debug", "level=info", "level=warning", "level=error"};
    const char *first = NULL;
    int level = -1;
    for (int i = 0; i < 8; i++) {
        const char *hit = strcasestr(line, markers[i]);
        if (hit && (!first || hit < first)) {
            first = hit;
            level = i % 4;
        }
    }
    return level;
}

static void count_line(const char *line)
{
    if (strcasestr(line, "dial") && (strcasestr(line, "fail") || strcasestr(line, "error")))
        atomic_fetch_add(&dial_failures, 1);
    if (strcasestr(line, "tun") && strcasestr(line, "ready"))
        atomic_fetch_add(&tun_ready, 1);
}

/* Appends "<prefix><text>\n" with a single write, so lines of cores sharing the file never
 * interleave. The file is reopened per line so a truncated or deleted log keeps working. */
static void append_line(const struct core *c, const char *text)
{
    int fd = open(c->log_path, O_WRONLY | O_APPEND | O_CREAT | O_CLOEXEC, 0644);
    if (fd < 0)
        return;
    struct iovec iov[3] = {
        {(void *)c->prefix, strlen(c->prefix)},
        {(void *)text, strlen(text)},
        {(void *)"\n", 1},
    };
    ssize_t written = writev(fd, iov, 3);
    (void)written;
    close(fd);
}

/* Detached thread: copies the core's output to the log until EOF, then reaps the core. */
static void *reader_main(void *arg)
{
    struct core *c = arg;
    char note[512];
    if (c->label[0]) {
        snprintf(note, sizeof note, "--- %s started, pid %d ---", c->label, (int)c->pid);
        append_line(c, note);
    }

    FILE *in = fdopen(c->out_fd, "r");
    if (in) {
        char *line = NULL;
        size_t cap = 0;
        ssize_t n;
        while ((n = getline(&line, &cap, in)) > 0) {
            while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r'))
                line[--n] = '\0';
            count_line(line);
            int level = line_level(line);
            if (level < 0 || level >= c->level)
                append_line(c, line);
        }
        free(line);
        fclose(in);
    } else {
        close(c->out_fd);
    }

    int status = 0;
    pid_t r;
    while ((r = waitpid(c->pid, &status, 0)) < 0 && errno == EINTR) {
    }
    if (r < 0)
        snprintf(note, sizeof note, "--- exited ---");
    else if (WIFSIGNALED(status))
        snprintf(note, sizeof note, "--- exited with signal %d ---", WTERMSIG(status));
    else
        snprintf(note, sizeof note, "--- exited with status %d ---", WEXITSTATUS(status));
    append_line(c, note);

    free(c->log_path);
    free(c->prefix);
    free(c->label);
    free(c);
    return NULL;
}

/* Forks and execs argv in dir with stdout+stderr on a new pipe whose read end goes to *out_fd.
 * Exec failures come back through a close-on-exec pipe, so they are reported (and the child
 * reaped) here. Descriptors without FD_CLOEXEC, such as the TUN, stay open in the child. */
static pid_t spawn_core(char *const argv[], const char *dir, int *out_fd)
{
    int out[2], err[2];
    if (pipe2(out, O_CLOEXEC) < 0)
        return -1;
    if (pipe2(err, O_CLOEXEC) < 0) {
        close(out[0]);
        close(out[1]);
        return -1;
    }
    int devnull = open("/dev/null", O_RDONLY | O_CLOEXEC);

    pid_t pid = fork();
    if (pid == 0) {
        /* Child: only async-signal-safe calls from here to exec. The JVM's signal mask and
         * ignored signals would otherwise be inherited by the core. */
        sigset_t none;
        struct sigaction dfl;
        memset(&dfl, 0, sizeof dfl);
        dfl.sa_handler = SIG_DFL;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        sigaction(SIGPIPE, &dfl, NULL);
        sigaction(SIGINT, &dfl, NULL);
        sigaction(SIGTERM, &dfl, NULL);
        if (devnull >= 0)
            dup2(devnull, STDIN_FILENO);
        if (dup2(out[1], STDOUT_FILENO) >= 0 && dup2(out[1], STDERR_FILENO) >= 0 &&
            (!dir[0] || chdir(dir) == 0))
            execv(argv[0], argv);
        int e = errno;
        ssize_t w = write(err[1], &e, sizeof e);
        (void)w;
        _exit(127);
    }

    close(out[1]);
    close(err[1]);
    if (devnull >= 0)
        close(devnull);
    if (pid < 0) {
        close(out[0]);
        close(err[0]);
        return -1;
    }
    int child_errno;
    ssize_t n;
    while ((n = read(err[0], &child_errno, sizeof child_errno)) < 0 && errno == EINTR) {
    }
    close(err[0]);
    if (n != 0) { /* exec (or setup) failed: reap the child, no zombie left behind */
        while (waitpid(pid, NULL, 0) < 0 && errno == EINTR) {
        }
        close(out[0]);
        return -1;
    }
    *out_fd = out[0];
    return pid;
}

/* Copies a Java string to a malloc'ed C string; null becomes "". */
static char *copy_jstring(JNIEnv *env, jstring s)
{
    const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = strdup(utf ? utf : "");
    if (utf)
        (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

JNIEXPORT jint JNICALL
Java_com_talvodor_talvodor_NativeHelper_nativeStartCore(JNIEnv *env, jclass cls, jstring jbinary,
                                                        jstring jconfig, jstring jroot, jstring jtag,
                                                        jstring jprefix, jint level, jstring jlabel)
{
    (void)cls;
    char *binary = copy_jstring(env, jbinary), *config = copy_jstring(env, jconfig);
    char *root = copy_jstring(env, jroot), *tag = copy_jstring(env, jtag);
    char *prefix = copy_jstring(env, jprefix), *label = copy_jstring(env, jlabel);
    struct core *c = calloc(1, sizeof *c);
    char *log_path = root ? malloc(strlen(root) + sizeof "/core_logs.txt") : NULL;
    pid_t pid = -1;

    if (binary && config && root && tag && prefix && label && c && log_path && binary[0]) {
        sprintf(log_path, "%s%score_logs.txt", root, root[0] ? "/" : "");
        char *mihomo_argv[] = {binary, "-d", root, "-f", config, NULL};
        char *xray_argv[] = {binary, "run", "-c", config, NULL};
        int out_fd = -1;
        pid = spawn_core(strcmp(tag, "mihomo") == 0 ? mihomo_argv : xray_argv, root, &out_fd);
        if (pid > 0) {
            *c = (struct core){pid, out_fd, log_path, prefix, label, clamp_level(level)};
            pthread_t thread;
            pthread_attr_t attr;
            pthread_attr_init(&attr);
            pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
            int failed = pthread_create(&thread, &attr, reader_main, c);
            pthread_attr_destroy(&attr);
            if (failed) { /* nobody would read or reap it: stop the core */
                kill(pid, SIGKILL);
                close(out_fd);
                while (waitpid(pid, NULL, 0) < 0 && errno == EINTR) {
                }
                pid = -1;
            } else {
                c = NULL; /* the thread owns c, log_path, prefix and label now */
                log_path = prefix = label = NULL;
            }
        }
    }
    free(binary);
    free(config);
    free(root);
    free(tag);
    free(prefix);
    free(label);
    free(log_path);
    free(c);
    return (jint)pid;
}
