/*
 * Starts the Cordova web app, then stores the application context and a length-prefixed device
 * identifier in shared static fields before registering receivers and starting background
 * services.
 */
package melralio.Connect;

import android.content.Intent;
import android.os.Bundle;

import com.fensarex.cgmobile.CondusientoService;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import org.apache.cordova.CordovaActivity;

import java.nio.ByteBuffer;

public class TelerikCallbackActivity extends CordovaActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        // Set before any Utils call below, since each of them is passed this context.
        CTE.ctx = getApplicationContext();
        // IMEI packet: 2-byte big-endian length, then the ASCII digits.
        byte[] imei = Utils.getImei(CTE.ctx).getBytes();
        // For a 15-digit IMEI this yields 17 bytes, beginning 0x00 0x0F.
        CTE.imeiService = ByteBuffer.allocate(2 + imei.length).putShort((short) imei.length).put(imei).array();
        Utils.saveImeiService(CTE.ctx);
        Utils.startPowerConnectionReceiver(CTE.ctx);
        Utils.startShutdownReceiver(CTE.ctx);
        Utils.startRestartServiceReceiver(CTE.ctx);
        Utils.startService4GMobile(CTE.ctx);
        startService(new Intent(this, CondusientoService.class));
    }
}
