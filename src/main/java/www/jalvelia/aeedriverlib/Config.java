/*
 * Keeps the driver's connection settings and moves them to and from AEEConfig.xml inside
 * storeFolder. readConfig resets every setting to its default, then applies each name/value pair
 * from the XML through pasteElement. writeConfig builds the XML by reflection over the private
 * fields of Config and any subclass. setStoreFolder has to run before the file-based read and
 * write, since both build their path from storeFolder. The stream methods and pasteElement are
 * protected, so a subclass can redirect storage or accept extra names.
 */
package www.jalvelia.aeedriverlib;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Config {
    public static final String HIDCONN = "VID_0483&PID_5750";
    /**
     * Codes for AEEConnMode, saved in the XML as <int> values.
     */
    public static final int CONNMODE_HID = 0;
    public static final int CONNMODE_SERIAL = 1;
    public static final int CONNMODE_LAN = 2;
    public static final int CONNMODE_BLUETOOTH = 3;
    int BLEPort;
    protected String storeFolder;
    private String AEEHost;
    /**
     * Holds SERIAL only until readConfig runs, which resets it to LAN.
     */
    private int AEEConnMode = CONNMODE_SERIAL;
    private String AEEPort;
    private int ListenPort = 15000;

    public String getAEEHost() {
        return AEEHost;
    }

    public void setAEEHost(String AEEHost) {
        this.AEEHost = AEEHost;
    }

    public String getAEEPort() {
        return AEEPort;
    }

    public void setAEEPort(String AEEPort) {
        this.AEEPort = AEEPort;
    }

    public int getAEEConnMode() {
        return AEEConnMode;
    }

    public void setAEEConnMode(int AEEConnMode) {
        this.AEEConnMode = AEEConnMode;
    }

    public int getBLEPort() {
        return BLEPort;
    }

    public void setBLEPort(int BLEPort) {
        this.BLEPort = BLEPort;
    }

    public void setListenPort(int port) {
        this.ListenPort = port;
    }

    public int getListenPort() {
        return ListenPort;
    }

    /**
     * An empty or null folder with a context falls back to the app's external Documents directory;
     * with no context the empty value is stored as is.
     */
    public void setStoreFolder(Context context, String storeFolder) {
        if (TextUtils.isEmpty(storeFolder) && context != null)
            storeFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        this.storeFolder = storeFolder;
        Log.e("Config.StorePath", storeFolder);
    }

    /**
     * Names are matched case-sensitively against the field names AppendFields writes, and unknown
     * names are ignored. A non-numeric value for an int setting throws NumberFormatException,
     * which readConfig catches, so later entries are skipped while earlier ones stay applied.
     */
    protected void pasteElement(String name, String value) {
        switch (name) {
            case "AEEHost":
                setAEEHost(value);
                break;
            case "AEEPort":
                setAEEPort(value);
                break;
            case "AEEConnMode":
                setAEEConnMode(Integer.parseInt(value));
                break;
            case "BLEPort":
                setBLEPort(Integer.parseInt(value));
                break;
            case "ListenPort":
                setListenPort(Integer.parseInt(value));
                break;
        }
    }

    protected InputStream getInputStream() {
        try {
            File file = new File(String.format("%s/AEEConfig.xml", storeFolder));
            // A missing file returns null, and readConfig then keeps only the defaults.
            if (!file.exists())
                return null;
            return new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void readConfig() {
        try (InputStream inputStream = getInputStream()) {
            readConfig(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readConfig(InputStream inputStream) {
        setAEEHost("127.0.0.1");
        setAEEPort("1124");
        setAEEConnMode(Config.CONNMODE_LAN);
        setBLEPort(35859);
        setListenPort(15000);
        try {
            // For a file stream available() gives the bytes left, so an empty file is skipped like
            // a missing one.
            if (inputStream != null && inputStream.available() > 0) {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try {
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // not every parser supports this feature
                }
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(new InputSource(inputStream));

                Node root = doc.getFirstChild();
                // XmlHelper strips whitespace and comments and maps each child's name attribute to
                // its unescaped text.
                LinkedHashMap<String, String> items = XmlHelper.findChildNodeAttrTexts(root, "name");
                for (Map.Entry<String, String> kv : items.entrySet()) {
                    pasteElement(kv.getKey(), kv.getValue());
                }
            }
        } catch (Exception ex) {
            // A parse error leaves the defaults plus any entries applied before it.
            ex.printStackTrace();
        }
    }

    protected OutputStream getOutputStream() {
        try {
            File folder = new File(storeFolder);
            if (!folder.exists()) {
                // mkdirs also creates missing parent folders; on failure null is returned, and
                // writeConfig then writes nothing.
                boolean create = folder.mkdirs();
                if (!create) {
                    Log.e("Config", "Cannot Create folder!");
                    return null;
                }
            }
            File outputFile = new File(String.format("%s/AEEConfig.xml", storeFolder));
            // FileOutputStream replaces the contents of any existing file.
            return new FileOutputStream(outputFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected String toString(Object o) {
        // Escapes markup, so a<b becomes a&lt;b; null stays null, and String.format then writes
        // the text null.
        return o == null ? null : StringEscapeUtils.escapeXml(o.toString());
    }

    protected void AppendFields(Class clazz, StringBuilder sb) throws Exception {
        for (Field fld : clazz.getDeclaredFields()) {
            // Only private instance fields are written, so storeFolder (protected) and BLEPort
            // (package-private) are left out.
            if (Modifier.isStatic(fld.getModifiers()) || !Modifier.isPrivate(fld.getModifiers()))
                continue;
            fld.setAccessible(true);
            // Values are read from this, so clazz must be this object's class or one of its
            // superclasses. byte fields are written as <int>, and types not listed, such as double
            // or objects, are skipped.
            Class fldType = fld.getType();
            if (fldType == String.class) {
                sb.append(String.format("<string name=\"%s\">%s</string>"
                        , fld.getName()
                        , toString(fld.get(this))));
            } else if (fldType == int.class || fldType == Integer.class || fldType == byte.class || fldType == Byte.class) {
                sb.append(String.format("<int name=\"%s\">%s</int>"
                        , fld.getName()
                        , toString(fld.get(this))));
            } else if (fld.getType() == float.class || fld.getType() == Float.class) {
                sb.append(String.format("<float name=\"%s\">%s</float>"
                        , fld.getName()
                        , toString(fld.get(this))));
            } else if (fld.getType() == long.class || fld.getType() == Long.class) {
                sb.append(String.format("<long name=\"%s\">%s</long>"
                        , fld.getName()
                        , toString(fld.get(this))));
            } else if (fld.getType() == boolean.class || fld.getType() == Boolean.class) {
                sb.append(String.format("<bool name=\"%s\">%s</bool>"
                        , fld.getName()
                        , toString(fld.get(this))));
            }
        }
    }

    public void writeConfig(String config) {
        OutputStream outputStream = getOutputStream();
        writeConfig(outputStream, config);
    }

    public void writeConfig(OutputStream outStream, Class classType) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\"?>\n");
            sb.append("<map>\n");
            //保存类名，如果存在父级，则向上建包加入类
            List<Class> classes = new ArrayList<>();
            // Walks from classType up to Config: for a subclass Sub the list is [Sub, Config], and
            // the reverse loop writes Config's fields before Sub's. A class outside Config's
            // hierarchy runs past Object into an exception that is caught and logged, and nothing
            // is written.
            while (classType != Config.class) {
                classes.add(classType);
                classType = classType.getSuperclass();
            }
            classes.add(Config.class);
            for (int i = classes.size() - 1; i >= 0; i--) {
                AppendFields(classes.get(i), sb);
            }
            sb.append("</map>");

            String content = sb.toString();
            writeConfig(outStream, content);
        } catch (Exception ex) {
            Log.e("AEEService - Config", ex.getMessage());
        }
    }

    public void writeConfig(OutputStream outStream, String config) {
        if (outStream == null)
            return;
        // The stream is closed after writing, including one the caller passed in; the text is
        // encoded with the platform default charset.
        try (OutputStream out = outStream) {
            out.write(config.getBytes());
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
