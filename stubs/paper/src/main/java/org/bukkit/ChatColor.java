// Stand-in for Bukkit's ChatColor: the section-sign colour codes the plugin uses.
package org.bukkit;

public enum ChatColor {
    /**
     * Only five of Bukkit's ChatColor constants exist here.
     */
    GRAY('7'), DARK_GRAY('8'), YELLOW('e'), WHITE('f'), BOLD('l');

    private final String text;

    ChatColor(char code) { text = "\u00A7" + code; }
    @Override public String toString() { return text; }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] c = textToTranslate.toCharArray();
        for (int i = 0; i < c.length - 1; i++) {
            if (c[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(c[i + 1]) >= 0) {
                c[i] = '\u00A7';
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }

    public static String stripColor(String input) { return input == null ? null : input.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", ""); }
}
