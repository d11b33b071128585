package kr.co.belnovex.android;

import android.content.Context;
import android.preference.PreferenceManager;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The registration file: one XML file per app key under the app's files, holding the node
 * PUSH > NODE > PACKAGE, APP, IDX, TOKEN. A field is read by its place among the file's elements
 * (0 PUSH, 1 NODE, 2 PACKAGE, 3 APP, 4 IDX, 5 TOKEN).
 */
public class SPUtility {

    private static final String DIRECTORY = "belnovex";

    private static SPUtility instance;

    private Context context;

    private SPUtility(Context context) {
        this.context = context;
    }

    /**
     * One per application context, which is one per process.
     */
    public static synchronized SPUtility getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SPUtility(context.getApplicationContext());
        }
        return instance;
    }

    public void createDirectory(Context context) {
        new File(context.getFilesDir(), DIRECTORY).mkdirs();
    }

    public void setNode(Context context, String appKey, String idx, String token) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<PUSH><NODE>"
                + "<PACKAGE>" + getPackageName(context) + "</PACKAGE><APP>" + appKey + "</APP>"
                + "<IDX>" + idx + "</IDX><TOKEN>" + token + "</TOKEN></NODE></PUSH>\n";
        try {
            FileOutputStream out = new FileOutputStream(getFile(context, appKey));
            out.write(xml.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            GCMConstants.showLog("setNode failed: " + e);
        }
    }

    /**
     * Gives the text of the element at index when it is named key, or an empty string when the
     * file or the field is not there.
     */
    public String getFileValue(Context context, String appKey, String key, int index) {
        File file = getFile(context, appKey);
        if (!file.exists()) {
            return "";
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList fields = document.getElementsByTagName("*");
            if (index < fields.getLength() && fields.item(index).getNodeName().equals(key)) {
                return fields.item(index).getTextContent();
            }
        } catch (Exception e) {
            GCMConstants.showLog("getFileValue failed: " + e);
        }
        return "";
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    public String getApplicationPreference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    private File getFile(Context context, String appKey) {
        return new File(new File(context.getFilesDir(), DIRECTORY), appKey + ".xml");
    }
}
