/*
 * Builds the app's AlertDialogs: confirmations that wipe stored data and plain or HTML message
 * boxes. The three delete dialogs run their work in the positive-button listener. That work
 * removes site data through the SiteDAO singleton and deletes chart files from both the app cache
 * directory and ChartHelper.EXTERNAL_DIR, then finishes, navigates or refreshes the calling
 * screen. Every method returns a created but unshown dialog, so the caller must call show() on it.
 */
package com.beldalio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldalio.dao.SiteDAO;
import com.beldalio.model.Site;
import com.beldalio.ui.SiteDetailsActivity;
import com.beldalio.ui.SiteListActivity;

import java.io.File;

public class DialogHelper {

    /**
     * Clears one site's logs and report entries, then its chart files in both storage locations,
     * keyed by the site's id. Both the delete-site and clear-data dialogs call it, so a deleted
     * site leaves no logs, reports or charts behind.
     */
    private static void deleteLogsAndChartsForSite(Activity activity, Site site) {
        SiteDAO sdao = SiteDAO.getInstance(activity.getApplicationContext());
        sdao.deleteAllLogsForSite(site.getId());
        sdao.deleteAllReportEntriesForSite(site.getId());
        ChartHelper.removeSiteCharts(activity.getCacheDir(), site); // charts stored in default app cache dir
        ChartHelper.removeSiteCharts(new File(ChartHelper.EXTERNAL_DIR), site);
    }

    /**
     * Same steps as the per-site variant, but unscoped: every log, every report entry and every
     * chart in both directories.
     */
    private static void deleteAllLogsAndCharts(Activity activity) {
        SiteDAO sdao = SiteDAO.getInstance(activity.getApplicationContext());
        sdao.deleteAllLogs();
        sdao.deleteAllReportEntries();
        ChartHelper.removeAllCharts(activity.getCacheDir()); // charts stored in default app cache dir
        ChartHelper.removeAllCharts(new File(ChartHelper.EXTERNAL_DIR));
    }

    /**
     * postDeleteIntent may be null; doFinish closes the calling activity after deletion.
     * setCancelable(false) means the back key or an outside touch cannot dismiss it, so only
     * Delete or Cancel ends it.
     */
    public static AlertDialog deleteSiteDialog(final Activity activity, final Site site, final Intent postDeleteIntent, final boolean doFinish) {
        final SiteDAO sdao = SiteDAO.getInstance(activity.getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you want to delete '" + site.getName() + "'?")
                .setCancelable(false)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dependent logs, reports and charts go first, while the site id is still
                        // known to the DAO, and the site row is removed after them.
                        deleteLogsAndChartsForSite(activity, site);
                        long ret = sdao.deleteSite(site.getId());
                        // Only a positive return from deleteSite is reported as success, so a
                        // return of 0 shows the error text.
                        Toast.makeText(activity.getApplicationContext(),
                                ret > 0 ? "'" + site.getName() + "' deleted" : "Error deleting site " + site.getName(),
                                Toast.LENGTH_LONG).show();
                        // Finishing and starting the intent can both happen: finish() returns at
                        // once, and the new activity still starts. The list is refreshed only when
                        // the activity stays open and no intent is given, and only if the caller
                        // is a SiteListActivity.
                        if (doFinish) activity.finish();
                        if (postDeleteIntent != null) {
                            activity.startActivity(postDeleteIntent);
                        }
                        else if (!doFinish && activity instanceof SiteListActivity) {
                            SiteListActivity sla = (SiteListActivity) activity;
                            sla.updateListView();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Clears a site's logs, reports and charts but keeps the site itself. It follows the same
     * finish-then-navigate order as deleteSiteDialog, but refreshes a SiteDetailsActivity caller
     * with the same site instead of a list.
     */
    public static AlertDialog deleteLogsDialog(final Activity activity, final Site site, final Intent postDeleteIntent, final boolean doFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you want to clear ALL data (including reports) for '" + site.getName() + "'?")
                .setCancelable(false)
                .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteLogsAndChartsForSite(activity, site);
                        // Success is always reported here, because the clearing helper returns
                        // nothing to check.
                        Toast.makeText(activity.getApplicationContext(), "Data for '" + site.getName() + "' deleted", Toast.LENGTH_LONG).show();
                        if (doFinish) activity.finish();
                        if (postDeleteIntent != null) {
                            activity.startActivity(postDeleteIntent);
                        }
                        else if (!doFinish && activity instanceof SiteDetailsActivity) {
                            SiteDetailsActivity sda = (SiteDetailsActivity) activity;
                            sda.refreshPage(site);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Clears data for every site with no intent or finish option. Only a SiteListActivity caller
     * gets a refresh; any other screen is left as it is.
     */
    public static AlertDialog deleteAllLogsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you want to clear ALL data and charts for ALL sites?")
                .setCancelable(false)
                .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteAllLogsAndCharts(activity);
                        Toast.makeText(activity.getApplicationContext(), "Data for ALL sites deleted", Toast.LENGTH_LONG).show();
                        if (activity instanceof SiteListActivity) {
                            SiteListActivity sla = (SiteListActivity) activity;
                            sla.updateListView();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Unlike the confirmations, this one keeps the default cancelable behaviour, so back or an
     * outside touch also closes it.
     */
    public static AlertDialog generalMessageDialog(final Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * The message is parsed as HTML and wrapped in a ScrollView so long text can scroll inside the
     * dialog. title may be null, in which case no title bar text is set.
     */
    public static AlertDialog generalHtmlMessageDialog(final Activity activity, String title, String message) {
        ScrollView sview = new ScrollView(activity);
        TextView msg = new TextView(activity);
        Spanned html = Html.fromHtml(message);
        SpannableString s = SpannableString.valueOf(html);
        // Linkify.ALL turns plain web addresses, email addresses, phone numbers and map addresses
        // in the text into clickable spans.
        Linkify.addLinks(s, Linkify.ALL);
        // Linkify drops the links that were there, so the message's own anchors are put back.
        for (URLSpan anchor : html.getSpans(0, html.length(), URLSpan.class))
            s.setSpan(anchor, html.getSpanStart(anchor), html.getSpanEnd(anchor), html.getSpanFlags(anchor));
        msg.setText(s);
        // Without LinkMovementMethod the spans are drawn but taps on them do nothing.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        // Padding values are raw pixels, so the side margin varies with screen density.
        msg.setPadding(10, 0, 10, 0);
        sview.addView(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(sview)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        if (title != null) builder.setTitle(title);
        return builder.create();
    }
}
