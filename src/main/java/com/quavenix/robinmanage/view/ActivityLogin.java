/*
 * Signs a user in, or skips the form when a login is already stored. On creation it opens
 * ActivityMyDevice at once if a non-zero user_id is in the package-named preferences. Otherwise
 * the login button checks connectivity and both fields, then hands name, password and the Android
 * id to Squid with loginback. loginback turns the reply into a LOGIN_SUCCESS or LOGIN_ERROR
 * message for handler. On success, handler writes user id, token and names to the database, the
 * preferences and AppUtils, then opens ActivityMyDevice. Two text views switch Squid between net
 * modes 1 and 0 and persist the choice under "netaddress".
 */
package com.quavenix.robinmanage.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.DeviceIdFactory;
import com.quavenix.robinmanage.utils.L;
import com.quavenix.robinmanage.utils.NetCheck;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.List;

import org.json.JSONObject;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class ActivityLogin extends Activity implements View.OnClickListener {

    /**
     * Message codes passed from loginback to handler; handler tells the outcomes apart only by
     * these two differing values.
     */
    private static final int LOGIN_SUCCESS = 0;
    private static final int LOGIN_ERROR = 1;
    private AppUtils appUtils;
    private Squid squid;
    private ImageView qq_image;
    private TextView wannet_tv, lannet_tv;
    private AutoCompleteTextView username_et;
    private TextView password_et;
    private TextView newuser_tv, forgetpwd_tv;
    private Button login_btn;
    private DatabaseManager databaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() inside is_login does not return from onCreate, so the layout and listeners
        // below are still built even when the activity is about to close.
        is_login();
        setContentView(R.layout.activity_login);
        this.appUtils = (AppUtils) this.getApplication();
        this.squid = appUtils.squid;
        this.databaseManager = appUtils.databaseManager;
        // Publishes this instance on the shared application object, next to the squid and
        // databaseManager references taken from it above.
        this.appUtils.activityLogin = ActivityLogin.this;
        //设置ui
        initui();

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Only logs a timestamp; it is reached only after BaseUiListener.onComplete has rejected null
     * and empty responses.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
        }
    };

    //基类
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // A null response ends here with a log line and never reaches doComplete.
            if (null == response) {
                L.i("返回为空, 登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            // An empty object such as {} is also treated as a failed login; only a non-empty
            // object is passed on to doComplete.
            if (null != jsonResponse && jsonResponse.length() == 0) {
                L.i("返回为空, 登录失败");
                return;
            }
            L.i("登录成功");
            doComplete((JSONObject)response);
        }

        /**
         * No-op hook that subclasses override to receive the non-empty response.
         */
        protected void doComplete(JSONObject values) {

        }
        @Override
        public void onError(UiError e) {
            L.i("onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            L.i("onCancel: ");
        }
    }

    public void is_login() {
        SharedPreferences settings = getSharedPreferences(
                getPackageName(), Activity.MODE_PRIVATE);
        // 0 is the default and means nothing is stored; any other value was saved by handler's
        // success branch on an earlier login.
        int user_id = settings.getInt("user_id", 0);
        if (user_id != 0) {
            Intent intent = new Intent(ActivityLogin.this, ActivityMyDevice.class);
            startActivity(intent);
            finish();
        }
    }

    private void initui() {
        LinearLayout parent_LinearLayout = (LinearLayout) findViewById(R.id.parent_LinearLayout);
        parent_LinearLayout.setBackgroundColor(getResources().getColor(R.color.main_bk_cyan));
        qq_image = (ImageView) findViewById(R.id.qq_image);
        qq_image.setOnClickListener(this);
        wannet_tv = (TextView) findViewById(R.id.wannet_tv);
        wannet_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 1 here and mode 0 in the LAN listener are also the values written under
                // "netaddress", so the stored value always matches what was passed to setNet.
                squid.setNet(1);
                Toast.makeText(ActivityLogin.this, getResources().getString(R.string.turnWan), Toast.LENGTH_SHORT).show();
                SharedPreferences settings = getSharedPreferences(
                        getPackageName(), Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("netaddress", 1);
                // commit writes synchronously, so the choice is on disk before the click handler
                // returns.
                editor.commit();
            }
        });
        lannet_tv = (TextView) findViewById(R.id.lannet_tv);
        lannet_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                squid.setNet(0);
                Toast.makeText(ActivityLogin.this, getResources().getString(R.string.turnLan), Toast.LENGTH_SHORT).show();
                SharedPreferences settings = getSharedPreferences(
                        getPackageName(), Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("netaddress", 0);
                editor.commit();
            }
        });
        username_et = (AutoCompleteTextView) findViewById(R.id.username_et);
        //读取用户名
        SharedPreferences settings = getSharedPreferences(
                getPackageName(), Activity.MODE_PRIVATE);
        // Prefills the last name saved on a successful login, or "" if none, and the next line
        // puts the cursor after it.
        username_et.setText(settings.getString("user_name", ""));
        username_et.setSelection(username_et.getText().toString().length());
        //设置自动联想
        List<String> usernames = databaseManager.getUsername();
        ArrayAdapter<String> adp = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, usernames);
        username_et.setAdapter(adp);
        // AutoCompleteTextView treats a threshold below 1 as 1, so suggestions start after one
        // typed character.
        username_et.setThreshold(0);

        password_et = (TextView) findViewById(R.id.password_et);
        newuser_tv = (TextView) findViewById(R.id.newuser_tv);
        newuser_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityLogin.this, ActivityRegister.class);
                startActivity(intent);
            }
        });
        forgetpwd_tv = (TextView) findViewById(R.id.forgetpwd_tv);
        forgetpwd_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityLogin.this, ActivityForgetPwd.class);
                startActivity(intent);
            }
        });
        login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order, network, user name, then password; the first one that fails
                // shows its toast and nothing is sent. Only zero-length text counts as empty, so a
                // name of spaces passes.
                if (!NetCheck.isNetworkConnected(getApplication())) {
                    Toast.makeText(getApplicationContext(), R.string.pleasecheacknet, Toast.LENGTH_SHORT).show();
                } else if (username_et.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.pleaseInputUsername, Toast.LENGTH_SHORT).show();
                } else if (password_et.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.pleaseInputPassword, Toast.LENGTH_SHORT).show();
                } else {
                    //登陆
                    String user_name = username_et.getText().toString();
                    String pwd = password_et.getText().toString();
                    DeviceIdFactory deviceIdFactory = new DeviceIdFactory(getApplicationContext());
                    String appid = deviceIdFactory.getAndroidId();
                    // The outcome is not returned here; it arrives later in loginback.
                    squid.Login(user_name, pwd, appid, loginback);
                }
            }
        });
    }

    HttpCallback loginback = new HttpCallback() {
        @Override
        public void excute(String content) {
            L.i("xxx");
            // A null or empty reply is posted as LOGIN_ERROR without parsing.
            if (content != null && !content.isEmpty()) {
                try {
                    String json_str = content;
                    // Drops a leading byte order mark, which JSONObject would otherwise reject as
                    // invalid JSON.
                    if (content != null && content.startsWith("\uFEFF")) {
                        json_str = content.substring(1);
                    }
                    JSONObject json = new JSONObject(json_str);
                    L.i("xx", "json.getString(code)=" + json.getString("code"));
                    // Only the exact code string "10000" counts as success. Any other code is an
                    // error, and a missing "code" key throws JSONException, which the catch below
                    // also turns into LOGIN_ERROR.
                    if (json.getString("code").equals("10000")) {
                        JSONObject result = json.getJSONObject("result");
                        Message msg = new Message();
                        msg.what = LOGIN_SUCCESS;
                        // The "result" object rides in msg.obj; handler expects it there and casts
                        // it back to JSONObject.
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = LOGIN_ERROR;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(LOGIN_ERROR);
                }
            } else {
                Message msg = new Message();
                msg.what = LOGIN_ERROR;
                handler.sendMessage(msg);
            }

        }
    };
    /**
     * Created while the activity is being constructed, so it is tied to that thread's looper and
     * its toasts and startActivity run there, not on the thread that ran loginback.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    Toast.makeText(ActivityLogin.this, R.string.loginsuccess, Toast.LENGTH_SHORT).show();
                    try {
                        JSONObject result = (JSONObject) (msg.obj);
                        // user_id is read as a string and parsed; a non-numeric value throws and
                        // is caught below, which posts LOGIN_ERROR, so the error toast follows the
                        // success toast already shown.
                        int user_id = Integer.parseInt(result.getString("user_id"));
                        String token = result.getString("token");
                        //保存用户名和密码和userid
                        databaseManager.saveOperateinfo("user_pwd", username_et.getText().toString(), "");
                        databaseManager.saveUserinfomation(user_id, username_et.getText().toString(), "", "");
                        SharedPreferences settings = getSharedPreferences(
                                getPackageName(), Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // This user_id is what is_login checks on the next launch to skip the
                        // form.
                        editor.putInt("user_id", user_id);
                        editor.putString("token", token);
                        editor.putString("user_name", username_et.getText().toString());
                        editor.putString("pwd", password_et.getText().toString());
                        editor.commit();
                        appUtils.token = token;
                        appUtils.user_id = user_id;
                        appUtils.saveTokenTime();
                        Intent intent = new Intent(ActivityLogin.this, ActivityMyDevice.class);
                        startActivity(intent);
                        // Closing this activity keeps it off the back stack behind
                        // ActivityMyDevice.
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(LOGIN_ERROR);
                    }
                    break;
                // Last case, so no break is needed before super.handleMessage.
                case LOGIN_ERROR:
                    Toast.makeText(ActivityLogin.this, R.string.loginerron, Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }

        ;
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // No item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
