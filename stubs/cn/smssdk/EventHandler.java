// Stand-in for the SMS verification SDK's EventHandler: receives the result of the verification page.
package cn.smssdk;

public abstract class EventHandler {

    /**
     * result -1 means complete; data then is a HashMap with "country" and "phone".
     */
    public abstract void afterEvent(int event, int result, Object data);
}
