/*
 * Holds menu text as escaped string literals. LANGUAGE_NAMES is the only field; the static
 * initializer sets it once with six display names, and it builds the other arrays as locals.
 */
package game.ui;

public final class MenuStrings {
    public static final String[] LANGUAGE_NAMES;

    static {
        String[] pauseMenu =
            {"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        LANGUAGE_NAMES =
            new String[]{"English", "Fran\u00e7aise", "Deutsch", "Italiano", "Espa\u00F1ol", "Portuguese"};
        String[] mainMenu =
            {"\u5F00\u59CB\u5192\u9669", "\u6392\u884c\u699c", "\u5E2E\u52A9", "\u5173\u4E8E", "\u9000\u51FA"};
        // Sixteen entries: four values, each repeated four times in a row.
        String[] stageTitles = {
            "\u6D82\u9E26\u4E16\u754C", "\u6D82\u9E26\u4E16\u754C", "\u6D82\u9E26\u4E16\u754C", "\u6D82\u9E26\u4E16\u754C",
            "\u57CE\u5E02\u730E\u4EBA", "\u57CE\u5E02\u730E\u4EBA", "\u57CE\u5E02\u730E\u4EBA", "\u57CE\u5E02\u730E\u4EBA",
            "\u91CE\u5916\u5192\u9669", "\u91CE\u5916\u5192\u9669", "\u91CE\u5916\u5192\u9669", "\u91CE\u5916\u5192\u9669",
            "\u80DC\u5229\u5927\u9003\u4EA1", "\u80DC\u5229\u5927\u9003\u4EA1", "\u80DC\u5229\u5927\u9003\u4EA1", "\u80DC\u5229\u5927\u9003\u4EA1"};
    }
}
