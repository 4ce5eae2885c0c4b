/*
 * Receives calls by name and logs each one; callMe also forwards to the delegate given at
 * construction, while callMeParam only prints its argument.
 */
package be.dradenia.telin.tools.javascript;

public class Bridge
{
    private final BridgeDelegate callback;
    public Bridge(BridgeDelegate callback) {
        this.callback = callback;
    }
    
    public void callMe() {
        System.out.println("Received call.");
        callback.callMe();
    }    
    
    public void callMeParam(String param) {
        System.out.println("Received param call: " + param);
    }
    
    public static interface BridgeDelegate {
        public void callMe();
    }
}
