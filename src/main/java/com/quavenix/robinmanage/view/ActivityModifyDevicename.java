/*
 * Renames a device locally. The Device passed under the "Device" extra supplies the starting name,
 * its id and type, and the same object is kept in the field for its type_id. The OK button
 * compares the edited text to the starting name. A changed, non-empty name is written through
 * DatabaseManager.changeDevicename, then a CHANGE_DEVICENAME_SUCCESS message makes handler toast
 * and close. An empty or unchanged name just closes. changeDevicenameback maps a server reply with
 * code "10000" to the same success message and any other code to CHANGE_DEVICENAME_ERRO.
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.FluorescentLamp;
import com.quavenix.robinmanage.model.FluorescentLampA;
import com.quavenix.robinmanage.model.LedA;
import com.quavenix.robinmanage.model.LedAB;
import com.quavenix.robinmanage.model.LedLamp;
import com.quavenix.robinmanage.model.TapeLamp;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.L;

import org.json.JSONObject;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class ActivityModifyDevicename extends Activity {

    private static final int CHANGE_DEVICENAME_SUCCESS = 0;
    private static final int CHANGE_DEVICENAME_ERRO = 1;
    private RelativeLayout backBtn;
    private TextView activity_title_tv;
    private EditText devicename_et;
    private Button ok_btn;
    private String devicename;
    private String dev_id;
    public int type_id;
    public FluorescentLamp fluorescentLamp;
    public TapeLamp tapeLamp;
    public LedLamp ledLamp;
    public LedA ledA;
    public LedAB ledAB;
    public FluorescentLampA fluorescentLampA;
    private AppUtils appUtils;
    private Squid squid;
    private DatabaseManager databaseManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifydevicename);
        this.appUtils = (AppUtils) this.getApplication();
        this.squid = appUtils.squid;
        this.databaseManager = appUtils.databaseManager;
        //取出传过来的数据
        initdata();
        //设置ui
        initui();
    }

    private void initdata() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The starting Intent must carry a Serializable Device under "Device"; with no extras,
        // bundle is null and this line throws.
        Device device=(Device) bundle.getSerializable("Device");
        devicename=device.name;
        // An empty name is shown as the device id. Since that id then becomes the comparison
        // value, confirming it unchanged renames nothing.
        if(devicename.isEmpty()){
            devicename=device.dev_id;
        }
        dev_id=device.dev_id;
        type_id=device.type_id;
        // The same extra is read again and cast to the subclass for its type_id; the cast only
        // holds if the object's class matches that id. An unlisted type_id leaves every typed
        // field null.
        if(device.type_id==Device.TYPE_id_FluorescentLamp){
            fluorescentLamp=(FluorescentLamp)bundle.getSerializable("Device");
        }else if(device.type_id==Device.TYPE_id_TapeLamp){
            tapeLamp=(TapeLamp)bundle.getSerializable("Device");
        }else if(type_id==Device.TYPE_id_LedLamp){
            ledLamp=(LedLamp)bundle.getSerializable("Device");
        }else if(type_id==Device.TYPE_id_FluorescentLampA){
            fluorescentLampA=(FluorescentLampA)bundle.getSerializable("Device");
        }else if(type_id==Device.TYPE_id_LedA){
            ledA=(LedA)bundle.getSerializable("Device");
        }else if(type_id==Device.TYPE_id_LedAB){
            ledAB=(LedAB)bundle.getSerializable("Device");
        }
    }

    private void initui() {
        backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        activity_title_tv = (TextView) findViewById(R.id.activity_title_tv);
        activity_title_tv.setText(R.string.activity_modifydevicename);
        ok_btn = (Button) findViewById(R.id.ok_btn);
        devicename_et = (EditText) findViewById(R.id.devicename_et);
        devicename_et.setText(devicename);
        // Places the cursor at the end of the text; the next line makes focusing the field select
        // the whole name for quick replacement.
        devicename_et.setSelection(devicename.length());
        devicename_et.setSelectAllOnFocus(true);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field closes without saving, so a device name can never be cleared
                // here.
                if(devicename_et.getText().toString().isEmpty()){
                    finish();
                }else {
                    // This check and the one below are exclusive. A changed name goes through
                    // handler, which shows the toast and then finishes; an unchanged one finishes
                    // directly.
                    if(!devicename_et.getText().toString().equals(devicename)){
                        //修改设备名
                        String newname = devicename_et.getText().toString();
                        databaseManager.changeDevicename(dev_id,newname);
                        Message msg=new Message();
                        msg.what=CHANGE_DEVICENAME_SUCCESS;
                        // The database write above is already done; this message only drives the
                        // toast and the close, and handler processes it after the click returns.
                        handler.sendMessage(msg);
                    }
                    if(devicename_et.getText().toString().equals(devicename)){
                        finish();
                    }
                }

            }
        });
    }

    /**
     * Both cases show a toast; only success closes the screen, so after an error the user can edit
     * and retry.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case CHANGE_DEVICENAME_SUCCESS:
                    Toast.makeText(ActivityModifyDevicename.this, R.string.changdevicenamesuccess_tip, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case CHANGE_DEVICENAME_ERRO:
                    Toast.makeText(ActivityModifyDevicename.this, R.string.changdevicenameerro_tip, Toast.LENGTH_SHORT).show();

            }
            super.handleMessage(msg);
        };
    };

    HttpCallback changeDevicenameback = new HttpCallback() {
        @Override
        public void excute(String content) {
            L.i("xxx" + content);
            try {
                String json_str = content;
                // Drops a leading byte order mark so JSONObject can parse the reply.
                if (content != null && content.startsWith("\uFEFF")) {
                    json_str = content.substring(1);
                }
                JSONObject json = new JSONObject(json_str);
                L.i("xx", "json.getString(code)=" + json.getString("code"));
                // Any code other than "10000" posts the error message. A parse failure or missing
                // key is only printed, so no toast appears in that case.
                if (json.getString("code").equals("10000")) {
                    Message msg = new Message();
                    msg.what = CHANGE_DEVICENAME_SUCCESS;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = CHANGE_DEVICENAME_ERRO;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home button acts the same as the back button.
        if (id == android.R.id.home) {
             onBackPressed();
             return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
