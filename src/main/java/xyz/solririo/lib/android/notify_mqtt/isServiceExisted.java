/*
 * Tells whether a given service or activity is running by reading the ActivityManager's list of
 * running services or tasks and comparing class names. The Intent overloads first resolve the
 * intent through the PackageManager to a class name, then pass it to the String overloads.
 */
package xyz.solririo.lib.android.notify_mqtt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class isServiceExisted {

    /**
     * Returns false when the intent resolves to no service at all.
     */
    public static boolean isServiceExisted(Context context, Intent serviceIntent) {

        List<ResolveInfo> resolveInfoL = context.getPackageManager().queryIntentServices(serviceIntent, 0);

        // Only the first matching service is checked
        for (ResolveInfo resolveInfo : resolveInfoL) {
            Log.d("TAG", resolveInfo.serviceInfo.name);

            return (isServiceExisted(context, resolveInfo.serviceInfo.name));
        }

        return false;
    }

    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry; on recent Android versions this call returns
        // only the caller's own services.
        List<ActivityManager.RunningServiceInfo> lServiceList = am.getRunningServices(Integer.MAX_VALUE);

        // 遍历获取系统运行的服务,与传递过来的服务名字进行比较
        if (lServiceList.size() > 0) {
            for (int i = 0; i < lServiceList.size(); i++) {
                // 得到开启服务的类名,并比较
                if (className.equals(lServiceList.get(i).service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }




    /**
     * Returns false when the intent resolves to no activity.
     */
    public static boolean isActivityExisted(Context context, Intent activityIntent) {

        List<ResolveInfo> resolveInfoL = context.getPackageManager().queryIntentActivities(activityIntent, 0);

        // Only the first matching activity is checked
        for (ResolveInfo resolveInfo : resolveInfoL) {
            Log.d("TAG", resolveInfo.activityInfo.name);

            return (isActivityExisted(context, resolveInfo.activityInfo.name));
        }

        return false;
    }

    public static boolean isActivityExisted(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only each task's top activity is compared, so an activity that sits below another in its
        // task counts as not running.
        List<ActivityManager.RunningTaskInfo> lTaskList = am.getRunningTasks(Integer.MAX_VALUE);

        // 遍历获取系统运行的任务,与传递过来的Activity名字进行比较
        if (lTaskList.size() > 0) {
            for (int i = 0; i < lTaskList.size(); i++) {
                // 得到栈顶Activity的类名,并比较
                if (className.equals(lTaskList.get(i).topActivity.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }


}
