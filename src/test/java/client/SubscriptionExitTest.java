package client;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import unnamed.ScreenHost;

/** 退出 on SubscriptionScreen's refused-order dialog ends the MIDlet through MainApp. */
public class SubscriptionExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        CarrierStandIn carrier = CarrierStandIn.start();
        try {
            LoginPath.toMenu();
            LoginPath.choose(0);
            String offer = carrier.waitForAnswer("/preload_3_getinfo.jsp", 10000);
            CarrierStandIn.waitForDialog(offer.substring(offer.indexOf('#') + 1), 5000);
            Phone.press(Phone.LEFT_SOFT);
            CarrierStandIn.waitForDialog("未能訂購遊戲服務", 10000);
            MIDlet midlet = ScreenHost.getMidlet();
            Phone.press(Phone.RIGHT_SOFT);
            CarrierStandIn.waitForEnd(midlet, 5000);
        } finally {
            carrier.stop();
        }
    }
}
