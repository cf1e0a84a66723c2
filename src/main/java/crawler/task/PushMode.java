/*
 * Names the two push modes and maps each to a string code: "1" for javascript and "4" for
 * datapush.
 */
package crawler.task;

/**
 * <p>推送模式</p>
 */
public enum PushMode {

    javascript, datapush;

    public static String codeOf(PushMode mode) {
        switch (mode) {
            case javascript:
                return "1";
            case datapush:
                return "4";
            default:
                return null;
        }
    }

}
