// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    DARK_RED('4'),
    RED('c'),
    GOLD('6'),
    YELLOW('e'),
    GREEN('a'),
    AQUA('b'),
    WHITE('f'),
    BOLD('l');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final String code;

    ChatColor(char code) {
        this.code = new String(new char[] { COLOR_CHAR, code });
    }

    @Override
    public String toString() {
        return code;
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }
}
