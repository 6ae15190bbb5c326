/*
 * Shows a login form for server address, user name and password, prefilled from the values cached
 * at the last successful login. The button or an Enter release in the password field runs login().
 * It checks the three fields and posts them to the server's login path through HttpDataTask. On a
 * 200 reply with a non-empty token it caches the address, credentials and token, then opens
 * MainActivity. Any other outcome shows a toast and stays on this screen.
 */
package com.daldador.fbitv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daldador.fbitv.http.HttpConnection;
import com.daldador.fbitv.http.HttpDataTask;
import com.daldador.fbitv.http.OnTaskFinishListener;
import com.daldador.fbitv.utils.CookieUtils;
import com.daldador.fbitv.utils.JsonUtils;
import com.daldador.fbitv.view.MyProgressDialog;

public class LoginActivity extends TActivity {

    private EditText etIP;
    private EditText etUserName;
    private EditText etPassword;
    private MyProgressDialog myProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etIP = findViewById(R.id.ip);
        etUserName  = findViewById(R.id.username);
        etPassword  = findViewById(R.id.password);

        // Prefilled from the last successful login, so a returning user normally only has to press
        // the button.
        etIP.setText(CookieUtils.getInstance().getCache("url"));
        etUserName.setText(CookieUtils.getInstance().getCache("name"));
        etPassword.setText(CookieUtils.getInstance().getCache("password"));
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting on ACTION_UP only means one Enter press starts one login, not one per
                // down and up event; returning true consumes the key.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                    //执行发送
                    login();
                    return true;
                }
                return false;
            }
        });
        myProgressDialog = MyProgressDialog.createProgressDialog(this,"登录中...");
    }

    /**
     * Checks address, then user name, then password, and stops at the first empty one with a
     * toast; nothing is sent until all three are filled.
     */
    private void login() {
        final String ip = etIP.getText().toString();
        final String username = etUserName.getText().toString();
        final String password = etPassword.getText().toString();
        if(TextUtils.isEmpty(ip)){
            Toast.makeText(this,"ip不能为空!",Toast.LENGTH_SHORT).show();
            return ;
        }
        if(TextUtils.isEmpty(username)){
            Toast.makeText(this,"用户名不能为空!",Toast.LENGTH_SHORT).show();
            return ;
        }
        if(TextUtils.isEmpty(password)){
            Toast.makeText(this,"密码不能为空!",Toast.LENGTH_SHORT).show();
            return ;
        }
        String url = ip;
        if(!url.toLowerCase().startsWith("http")){
            url = "http://" + url;
        }
        HttpDataTask task = new HttpDataTask(HttpConnection.HttpMethod.POST,url + "/api/rest/user/login/", mContext);
        task.addParam("username",username);
        task.addParam("password",password);
        task.addHeader("login-type","mobile_app");
        myProgressDialog.show();
        // The listener needs a final copy because url is reassigned above.
        final String finalIp = url;
        task.setOnTaskFinishListener(new OnTaskFinishListener() {
            @Override
            public void onFinish(int code, String json, Object flag) {
                // Closed before any branch, so the dialog never stays up after a reply.
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.cancel();
                }
                if (code == 200) {
                    try {
                        LoginResult loginData = (LoginResult) JsonUtils.json2bean(json, LoginResult.class);
                        String token = loginData.getToken();
                        // Only a non-empty token counts as success; the values are cached before
                        // loadMainPage because MainActivity builds report links from the cached
                        // url and token.
                        if (!TextUtils.isEmpty(token) ) {
                            CookieUtils.getInstance().setCache("url",finalIp);
                            CookieUtils.getInstance().setCache("name",username);
                            CookieUtils.getInstance().setCache("password",password);
                            CookieUtils.getInstance().setCache("token",token);
                            loadMainPage();
                        }else{
                            Toast.makeText(LoginActivity.this,"登录失败!",Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // A reply that can't be parsed as a LoginResult is reported the same way
                        // as an empty token.
                        Toast.makeText(LoginActivity.this,"登录失败!",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For non-200 codes the reply text itself is the message.
                    Toast.makeText(LoginActivity.this,json,Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute();
    }

    private void loadMainPage() {
        Intent mainIntent = new Intent(LoginActivity.this,MainActivity.class);
        Bundle mBundle = new Bundle();
        // need_refresh makes MainActivity load its list on resume; reboot false keeps it from
        // reopening the last viewed report.
        mBundle.putBoolean(MainActivity.KEY_NEED_REFRESH, true);
        mBundle.putBoolean(MainActivity.KEY_REBOOT, false);
        mainIntent.putExtras(mBundle);
        startActivity(mainIntent);
    }

    /**
     * Left empty, so Back does nothing on this screen, skipping TActivity's default and its
     * notification redirect.
     */
    @Override
    public void onBack() {

    }

    private class LoginResult{
        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
