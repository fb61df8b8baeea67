/*
 * A Callstate fixed at state 6, the ended state, so instanceof identifies finished calls.
 */
package au.com.melteto.dialer.callstate;

public class DisconnectedCallstate extends Callstate {

    public DisconnectedCallstate() {
        super(6);
    }
}
