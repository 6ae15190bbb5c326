/*
 * Lists the user's report groups fetched from the server and opens a chosen one full screen in
 * WebBrowserActivity, caching its id and version. On resume it sends a user without a login to the
 * login screen. Otherwise it reloads the list when needRefresh is set and, once per launch or new
 * intent, reopens the last cached report through checkCache. onNewIntent sets both flags from the
 * extras LoginActivity sends. Back must be pressed twice within 2000 ms to exit.
 */
package com.daldador.fbitv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.daldador.fbitv.http.HttpConnection;
import com.daldador.fbitv.http.HttpDataTask;
import com.daldador.fbitv.http.OnTaskFinishListener;
import com.daldador.fbitv.utils.CookieUtils;
import com.daldador.fbitv.utils.JsonUtils;
import com.daldador.fbitv.utils.LoginUtils;
import com.daldador.fbitv.utils.ShowLoginUtils;
import com.daldador.fbitv.view.MyProgressDialog;
import com.daldador.fbitv.web.WebBrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TActivity {

    public static final String KEY_NEED_REFRESH = "need_refresh";//是否刷新
    public static final String KEY_REBOOT = "reboot";//是否重新启动 (如果是, 首页直接打开监控屏, 若否, 显示列表)

    private ListView listView;
    private ReportAdapter reportAdapter;
    private MyProgressDialog myProgressDialog;
    /**
     * Starts true so the first onResume loads the list; onResume sets it false after every pass.
     */
    private boolean needRefresh = true;
    /**
     * Lets one resume per launch or new intent reopen the last viewed report.
     */
    private boolean needCheckCache = true;
    /**
     * Time of the previous Back press, compared in onBack.
     */
    private long lastBackPressTime = 0;
    private List<Report> reportList = new ArrayList<Report>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listView = findViewById(R.id.listView);
        reportAdapter = new ReportAdapter(this);
        listView.setAdapter(reportAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Report report = reportAdapter.getItem(position);
                showReport(report);
                // Cached so checkCache can reopen this report on a later launch.
                CookieUtils.getInstance().setCache("tvid",report.getId());
                CookieUtils.getInstance().setCache("tvversion",String.valueOf(report.getVersion()));
            }
        });
        findViewById(R.id.titleRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        findViewById(R.id.titleLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the token is cleared, so the login form still shows the cached address,
                // name and password.
                CookieUtils.getInstance().clearCache("token");
                ShowLoginUtils.showLoginAty(MainActivity.this);
            }
        });
        myProgressDialog = MyProgressDialog.createProgressDialog(this,"加载中...");
    }

    /**
     * Rebuilds a Report from the cached id and version. A missing or non-numeric version leaves 1,
     * which selects the /bi/monitorAnimate/ path. Nothing opens when no id is cached.
     */
    private void checkCache() {
        String tvId = CookieUtils.getInstance().getCache("tvid");
        int tvVersion = 1;
        try {
            tvVersion = Integer.parseInt(CookieUtils.getInstance().getCache("tvversion"));
        }catch (Exception e){}
        Report report = new Report();
        report.id = tvId;
        report.version = tvVersion;
        if(!TextUtils.isEmpty(tvId) ){
            showReport(report);
        }
    }

    private void showReport(Report report)
    {
        Intent intent = new Intent(MainActivity.this, WebBrowserActivity.class);
        Bundle bundle = new Bundle();
        String url = CookieUtils.getInstance().getCache("url");
        if(!url.toLowerCase().startsWith("http")){
            url = "http://" + url;
        }
        bundle.putString("web_url", url +(report.version == 2 ? "/chart/ma/" : "/bi/monitorAnimate/") + report.id + "?token=" + CookieUtils.getInstance().getCache("token"));
        bundle.putBoolean("web_show_divider", true);
        bundle.putBoolean("web_fullscreen", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reset to true first and cleared only when reboot is explicitly false, since a missing
        // extra reads as true; need_refresh defaults to false, so a bare new intent doesn't
        // reload.
        needCheckCache = true;
        if (intent != null) {
            needRefresh = intent.getBooleanExtra(KEY_NEED_REFRESH, false);
            if(!intent.getBooleanExtra(KEY_REBOOT, true)){
                needCheckCache = false;
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Without a login the login screen opens. The cached-report check also requires a login,
        // and needRefresh is dropped either way.
        if(! LoginUtils.hasLogin() ){
            ShowLoginUtils.showLoginAty(MainActivity.this);
        }else if(needRefresh){
            loadData();
        }
        if(needCheckCache && LoginUtils.hasLogin()){
            needCheckCache = false;
            checkCache();
        }
        needRefresh = false;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadData() {
        // Only a path is passed here, unlike the full URL built at login.
        HttpDataTask task = new HttpDataTask(HttpConnection.HttpMethod.GET,"/api/rest/monitor/group/mine/", mContext);
        myProgressDialog.show();
        task.setOnTaskFinishListener(new OnTaskFinishListener() {
            @Override
            public void onFinish(int code, String json, Object flag) {
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.cancel();
                }
                // Non-200 replies just close the dialog and leave the current list as it was.
                if (code == 200) {
                    try {
                        Report[] reports = (Report[]) JsonUtils.json2bean(json, Report[].class);
                        // reportList is refilled in place, then setList copies it into the
                        // adapter's own list.
                        reportList.clear();
                        for(Report report:reports){
                            reportList.add(report);
                        }
                        reportAdapter.setList(reportList);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this,"加载失败!",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * Filled by json2bean from the list reply; id and version pick the page in showReport, while
     * name and update_time are shown by ReportAdapter.
     */
    public class Report{
        private String id;
        private String name;
        private String update_time;
        private int version;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUpdate_time() {
            return update_time;
        }

        public void setUpdate_time(String update_time) {
            this.update_time = update_time;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }
    }

    @Override
    public void onBack() {
        // A first press, or one more than 2000 ms after the last, only warns and records the time;
        // a second press within 2000 ms finishes and ends the process with System.exit.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();
                }
            });
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

}
