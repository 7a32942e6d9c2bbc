/*
 * Alternate main screen that first asks the server for a default mobile report. If one exists it
 * opens in WebBrowserActivity; with show_mobile_list other than 1 this screen finishes, and with 1
 * the user's report list loads behind it. If there is no default report, the list loads directly,
 * keeping only reports of type 2 or 20; tapping a report opens ItemShow or SheetShow with the
 * cached token. The login check, refresh flag, tab bar, approval page and double-back exit follow
 * MainActivity. The push token is posted right after each list request.
 */
package com.daldador.fastbi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.daldador.fastbi.http.HttpConnection;
import com.daldador.fastbi.http.HttpDataTask;
import com.daldador.fastbi.http.OnTaskFinishListener;
import com.daldador.fastbi.utils.CookieUtils;
import com.daldador.fastbi.utils.JsonUtils;
import com.daldador.fastbi.utils.LoginUtils;
import com.daldador.fastbi.utils.ShowLoginUtils;
import com.daldador.fastbi.view.MyProgressDialog;
import com.daldador.fastbi.web.WebBrowserActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页
 * 
 */
public class MainActivity2 extends TActivity {

  public static final String KEY_NEED_REFRESH = "need_refresh";

  private boolean needRefresh = true;

  private ListView listView;

  private ReportAdapter reportAdapter;

  private View titleLayout;
  
  private View tabLayout;
  
  private MyProgressDialog myProgressDialog;
  
  private long lastBackPressTime = 0;

  /**
   * The single list instance is cleared and refilled by every loadData and then handed to the
   * adapter.
   */
  private List<Report> reportList = new ArrayList<Report>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main2);

    titleLayout = findViewById(R.id.titleLayout);

    listView = findViewById(R.id.listView);
    
    tabLayout = findViewById(R.id.tabLayout);

    reportAdapter = new ReportAdapter(this);

    listView.setAdapter(reportAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Report report = reportAdapter.getItem(position);
        Intent intent = new Intent(MainActivity2.this, WebBrowserActivity.class);
        Bundle bundle = new Bundle();
        String ip = CookieUtils.getInstance().getCache("url");
        if (!ip.toLowerCase().startsWith("http")) {
          ip = "http://" + ip;
        }
        String url = ip + "/bi/ItemShow?id=" + report.getId() + "&token="
            + CookieUtils.getInstance().getCache("token");
        // Type 20 or above opens SheetShow and lower types open ItemShow. For example, type 2 with
        // id "7" gives ".../bi/ItemShow?id=7&token=...".
        if (report.getType() >= 20) {
          url = ip + "/bi/SheetShow?id=" + report.getId() + "&token="
              + CookieUtils.getInstance().getCache("token");
        }
        bundle.putBoolean("open_in_new_activity", true);
        bundle.putString("web_url", url);
        bundle.putBoolean("web_show_divider", false);
        bundle.putBoolean("web_fullscreen", true);
        bundle.putString("web_title", report.getName());
        intent.putExtras(bundle);
        startActivity(intent);
      }
    });

    findViewById(R.id.titleRefresh).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Refresh runs the whole default-report flow again, so it can leave this screen when
        // show_mobile_list is not 1.
        loadDefaultReport();
      }
    });

    findViewById(R.id.titleLogout).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        LoginUtils.logout(MainActivity2.this);
      }
    });

    myProgressDialog = MyProgressDialog.createProgressDialog(this, "加载中...");
    
    findViewById(R.id.tvBrowser).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showWebPage();
      }
    });
  }
  
  private void showWebPage() {
    Intent intent = new Intent(this, WebBrowserActivity.class);
    Bundle bundle = new Bundle();
    String ip = CookieUtils.getInstance().getCache("url");
    if (!ip.toLowerCase().startsWith("http")) {
      ip = "http://" + ip;
    }
    ip = ip + "/bi/phone.html#/dj/approval/main?username="
      + CookieUtils.getInstance().getCache("erp") + "&datakey=" + CookieUtils.getInstance().getCache("book");
    bundle.putBoolean("open_in_new_activity", false);
    bundle.putString("web_url", ip);
    bundle.putBoolean("web_show_divider", true);
    bundle.putBoolean("web_fullscreen", false);
    bundle.putBoolean("web_direct_close", true);
    bundle.putString("web_title", "审批");
    bundle.putBoolean("web_const_title", true);
    bundle.putBoolean("web_no_cache", false);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null) {
      needRefresh = intent.getBooleanExtra(KEY_NEED_REFRESH, false);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (!LoginUtils.hasLogin()) {
      // needRefresh is still cleared below even on this branch, so a later resume reloads only if
      // a new intent sets the flag.
      ShowLoginUtils.showLoginAty(this);
    } else if (needRefresh) {
      // Empties the adapter first so reports from an earlier load are not shown while the new one
      // runs.
      reportAdapter.setList(new ArrayList<Report>());
      loadDefaultReport();
    }
    needRefresh = false;
    
    if(TextUtils.isEmpty(CookieUtils.getInstance().getCache("book"))) {
      tabLayout.setVisibility(View.GONE);
    } else {
      tabLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }
  
  private void loadDefaultReport() {
    myProgressDialog.show();
    // The title bar is hidden during the request and shown again 100 ms after any response.
    titleLayout.setVisibility(View.INVISIBLE);
    HttpDataTask task = new HttpDataTask(HttpConnection.HttpMethod.GET,
        "/api/rest/system/get_default_report/", mContext);
    task.setOnTaskFinishListener(new OnTaskFinishListener() {

      @Override
      public void onFinish(int retCode, String serverInfo, Object formatResult) {
        new Handler().postDelayed(new Runnable() {
          public void run() {
            titleLayout.setVisibility(View.VISIBLE);
          }
        }, 100);
        if(myProgressDialog != null && myProgressDialog.isShowing()) {
          myProgressDialog.cancel();
        }
        // A non-200 code only closes the dialog; no list is loaded and no toast is shown.
        if(retCode == 200) {
          try {
            DefaultRM rm = JsonUtils.json2bean(serverInfo, DefaultRM.class);
            // With no body or no default report, the report list is shown instead.
            if(rm == null || rm.getReport() == null) {
              loadData();
              return ;
            }
            Report report = rm.getReport();
            Intent intent = new Intent(MainActivity2.this, WebBrowserActivity.class);
            Bundle bundle = new Bundle();
            String ip = CookieUtils.getInstance().getCache("url");
            if(!ip.toLowerCase().startsWith("http")) {
              ip = "http://" + ip;
            }
            String url = ip + "/bi/ItemShow?id=" + report.getId() + "&token="+CookieUtils.getInstance().getCache("token");
            // Only type exactly 20 selects SheetShow here, while the list click uses 20 or above.
            // The two agree for the types 2 and 20 that the list keeps.
            if(report.getType() == 20) {
              url = ip + "/bi/SheetShow?id=" + report.getId() + "&token="+CookieUtils.getInstance().getCache("token");
            }
            // Any value other than 1, including 0 when never set, opens the report with "as_root"
            // and, further down, finishes this activity without a transition. A value of 1 keeps
            // this screen and loads the list behind the report.
            if(rm.getShow_mobile_list() != 1) {
              bundle.putBoolean("as_root", true);
            }
            bundle.putBoolean("open_in_new_activity", true);
            bundle.putString("web_url", url);
            bundle.putBoolean("web_show_divider", false);
            bundle.putBoolean("web_fullscreen", true);
            bundle.putString("web_title", report.getName());
            intent.putExtras(bundle);
            startActivity(intent);
            if(rm.getShow_mobile_list() != 1) {
              MainActivity2.this.overridePendingTransition(0, 0);
              finish();
            } else {
              loadData();
            }
          } catch (Exception e) {
            Toast.makeText(MainActivity2.this, "加载失败!", Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    task.execute();
  }

  /**
   * Fetches the user's reports and, separately, posts the push token; the two requests do not wait
   * on each other.
   */
  private void loadData() {
    HttpDataTask task = new HttpDataTask(HttpConnection.HttpMethod.GET, "/api/rest/report/my/", mContext);
    task.setOnTaskFinishListener(new OnTaskFinishListener() {

      @Override
      public void onFinish(int retCode, String serverInfo, Object formatResult) {
        // The dialog may already be closed by loadDefaultReport; the isShowing check makes the
        // second cancel harmless.
        if(myProgressDialog != null && myProgressDialog.isShowing()) {
          myProgressDialog.cancel();
        }
        if (retCode == 200) {
          try {
            // A null array or a parse error throws inside the try and ends in the "加载失败!" toast;
            // otherwise only types 2 and 20 are kept.
            Report[] reports = JsonUtils.json2bean(serverInfo, Report[].class);
            reportList.clear();
            for (Report report : reports) {
              if (report.getType() == 2 || report.getType() == 20) {
                reportList.add(report);
              }
            }
            reportAdapter.setList(reportList);
          } catch (Exception e) {
            Toast.makeText(MainActivity2.this, "加载失败!", Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    task.execute();
    
    // Sent right after the list request, whatever its outcome; a null cached token skips it.
    String f_push_token = CookieUtils.getInstance().getCache("push_token");
    if(f_push_token == null) {
      return ;
    }
    HttpDataTask task2 = new HttpDataTask(HttpConnection.HttpMethod.POST, "/api/rest/user/push_token/", mContext);
    task2.addParam("platform", 0);
    task2.addParam("token", f_push_token);
    task2.setOnTaskFinishListener(new OnTaskFinishListener() {
      
      @Override
      public void onFinish(int retCode, String serverInfo, Object formatResult) {
        // do nothing
      }
    });
    task2.execute();
  }

  @Override
  public void onBack() {
    // Same double-press rule as MainActivity: a second press within 2000 ms of the first finishes
    // and exits.
    if (System.currentTimeMillis() - lastBackPressTime > 2000) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(MainActivity2.this.getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();
        }
      });

      lastBackPressTime = System.currentTimeMillis();
    } else {
      finish();
      System.exit(0);
    }
  }

  /**
   * reports
   */
  public class Report {

    private String id;

    private String name;

    private int type;

    private String update_time;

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

    public int getType() {
      return type;
    }

    public void setType(int type) {
      this.type = type;
    }

    public String getUpdate_time() {
      return update_time;
    }

    public void setUpdate_time(String update_time) {
      this.update_time = update_time;
    }
  }

  /**
   * Reply of get_default_report. getReport returns default_report_mobile, and show_mobile_list
   * decides whether this screen stays.
   */
  public class DefaultRM {
    private Report default_report_mobile;
    
    private int show_mobile_list;

    public int getShow_mobile_list() {
      return show_mobile_list;
    }

    public void setShow_mobile_list(int show_mobile_list) {
      this.show_mobile_list = show_mobile_list;
    }

    public Report getReport() {
      return default_report_mobile;
    }

    public void setReport(Report default_report_mobile) {
      this.default_report_mobile = default_report_mobile;
    }
  }
}
