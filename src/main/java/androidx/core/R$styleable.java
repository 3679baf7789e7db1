/*
 * Static int arrays of attribute resource identifiers, one per styleable group, read when styled
 * attributes are resolved; FontFamilyProviderFallback reuses identifiers that also appear in
 * FontFamily and FontFamilyFont.
 */
package androidx.core;

public abstract class R$styleable {
   public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130903088, 2130903602};
   public static final int[] FontFamily = new int[]{2130903502, 2130903503, 2130903504, 2130903505, 2130903506, 2130903507, 2130903508, 2130903509};
   public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903500, 2130903510, 2130903511, 2130903512, 2130904195};
   public static final int[] FontFamilyProviderFallback = new int[]{2130903508, 2130903509, 2130903511};

}
