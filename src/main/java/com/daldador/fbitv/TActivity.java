/*
 * Base activity for the app's screens. onCreate registers it with ActivityUtils, lays content
 * under a transparent status bar and tries to make status bar icons dark through the system API or
 * vendor window flags reached by reflection. onResume makes it TApp's top activity and onDestroy
 * undoes both registrations. It also swaps fragments into a container with optional animations and
 * back stack. Back goes to the front TFragment while that fragment is resumed, otherwise to
 * onBack, which subclasses override.
 */
package com.daldador.fbitv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.daldador.fbitv.utils.ActivityUtils;
import com.daldador.fbitv.utils.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TActivity extends FragmentActivity {

    public static enum ANIM_TYPE{
        PUSH, ZOOM, FADE, NULL
    }

    /**
     * Replaced in onCreate with the runtime class name, so log entries from showFragment name the
     * actual screen.
     */
    protected String TAG = TActivity.class.getName();
    protected Context mContext;
    /**
     * Fragment that receives Back while resumed; set by setFrontFragment and cleared by
     * removeFragment when that fragment is removed.
     */
    protected TFragment mFragment = null;

    /**
     * When true, onBack starts LoginActivity instead of the default back handling.
     */
    protected boolean isFromNotification = false;
    protected boolean isBackgroundWhite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getName();
        mContext = this;
        // Paired with Remove in onDestroy.
        ActivityUtils.getInstance().Add(this);
        //设置状态栏颜色
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        //使该窗口支持透明状态栏效果
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //使状态栏可以自定义
        int mode = StatusBarLightMode();
        // Mode 0 means no dark-icon setting succeeded; only then, and only for a screen with
        // isBackgroundWhite set, is a translucent black bar used instead of a transparent one.
        if(isBackgroundWhite && mode == 0)
            window.setStatusBarColor(getResources().getColor(R.color.trans_black));
        else
            window.setStatusBarColor(Color.TRANSPARENT);
    }
    /**
     * 设置状态栏图标为深色
     * @return 0 未设置, 1 MIUI, 2 Flyme, 3 系统API
     */
    private int StatusBarLightMode() {
        // On API 23 and up the decor flags set in onCreate are replaced, dropping LAYOUT_STABLE
        // and keeping LAYOUT_FULLSCREEN, and the result becomes 3. A vendor call that succeeds
        // afterwards overrides it with 1 or 2, so 0 comes back only when nothing applied.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            result = 3;
        }
        if (MIUISetStatusBarLightMode(getWindow(), true)) {
            result = 1;
        } else if (FlymeSetStatusBarLightMode(getWindow(), true)) {
            result = 2;
        }
        return result;
    }
    /**
     * 按已知的模式设置状态栏图标为深色
     * @param result 1 MIUI, 2 Flyme, 3 系统API
     */
    private void StatusBarLightMode(int result) {
        // Code 0 or any other value changes nothing.
        if (result == 1) {
            MIUISetStatusBarLightMode(getWindow(), true);
        } else if (result == 2) {
            FlymeSetStatusBarLightMode(getWindow(), true);
        } else if (result == 3){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
    /**
     * 按已知的模式清除状态栏深色图标
     * @param result 1 MIUI, 2 Flyme, 3 系统API
     */
    private void StatusBarDarkMode(int result) {
        if (result == 1) {
            MIUISetStatusBarLightMode(getWindow(), false);
        } else if (result == 2) {
            FlymeSetStatusBarLightMode(getWindow(), false);
        } else if (result == 3){
            // Code 3 clears every system UI visibility flag, including the fullscreen layout flag.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }
    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     * @param window 需要设置的窗口
     * @param dark 是否把状态栏文字及图标颜色设置为深色
     * @return  boolean 成功执行返回true
     *
     */
    private boolean FlymeSetStatusBarLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // On builds without these fields getDeclaredField throws, the catch swallows it
                // and false is returned.
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is static, so it is read with a null instance; dark ORs its
                // bit into the window's value and light ANDs the value with its complement,
                // leaving other bits unchanged.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // setAttributes applies the changed params to the window.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }
    /**
     * 设置MIUI状态栏字体图标为深色
     * @param window 需要设置的窗口
     * @param dark 是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     *
     */
    private boolean MIUISetStatusBarLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                // The window class must declare setExtraFlags(int, int); otherwise getMethod
                // throws and false is returned.
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            }catch (Exception e){

            }
        }
        return result;
    }
    @Override
    public void onResume() {
        super.onResume();
        TApp.getInstance().setTopActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showFragment(int layoutId, Fragment fragment,String id){
        showFragment(layoutId, fragment, id, false);
    }
    public void showFragment(int layoutId, Fragment fragment, String id, boolean isBack){
        showFragment(layoutId, fragment, id, isBack,ANIM_TYPE.FADE);
    }
    /**
     * Only PUSH and ZOOM set custom animations; FADE, the default of the shorter overloads, and
     * NULL both fall to default and use none.
     */
    public void showFragment(int layoutId, Fragment fragment,String id, boolean isBack,ANIM_TYPE aniType){
        try{
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            //设置动画
            switch (aniType){
                case PUSH:
                {
                    ft.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
                }break;
                case ZOOM:
                {
                    ft.setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,R.anim.activity_close_enter,R.anim.activity_close_exit);
                }break;
                default:break;
            }
            // With isBack the replace is put on the back stack under id, so Back restores the
            // previous fragment.
            if(isBack)
            {
                ft.addToBackStack(id);
            }
            ft.replace(layoutId, fragment);
            ft.commit();
        }catch (Exception ex){
            LogUtils.Error(TAG, ex.getMessage(), ex);
        }
    }
    public void removeFragment(Fragment fragment){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        // Clearing mFragment keeps onBackPressed from forwarding to a removed fragment.
        if(mFragment == fragment)
            mFragment = null;
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        if(mFragment != null && mFragment.isResumed())
            mFragment.onBackPressed();
        else
            onBack();
    }

    public void onBack(){
        if(isFromNotification){
            Intent homeIntent = new Intent();
            homeIntent.setClass(mContext, LoginActivity.class);
            // The current activity stays open underneath LoginActivity.
            mContext.startActivity(homeIntent);
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityUtils.getInstance().Remove(this);
        // Cleared only when this is still the top activity, so a newer activity that has already
        // resumed keeps its place.
        if (TApp.getInstance().getTopActivity() == this) {
            TApp.getInstance().setTopActivity(null);
        }
    }

    public void setFrontFragment(TFragment fragment){
        mFragment = fragment;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
