package es.lanmeza.migrainesensor.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import es.lanmeza.migrainesensor.model.MigraineSensor;
import es.lanmeza.migrainesensor.model.MigraineSensor0;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Static helpers that keep app data in private files. Every I/O failure is logged and never
 * thrown.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * Readers find the files only by these names. The .dat file is the older Java-serialized
     * format, which is still read as a fallback.
     */
    public static String MIGRAINREGISTRY_FILENAME = "migraineregistry.json";
    public static String MIGRAINSENSOR0_FILENAME = "migrainesensor.dat";
    public static String MIGRAINSENSOR_FILENAME = "migrainesensor.json";

    /**
     * Store current state of MigraineSensor
     * @param context Context of the app
     * @param migraine current migraine sensor info
     */
    public static void writeMigraineSensor(Context context, MigraineSensor migraine) {
        // MODE_PRIVATE replaces the whole file on every write.
        try (FileOutputStream fos = context.openFileOutput(MIGRAINSENSOR_FILENAME, Context.MODE_PRIVATE)) {
            Gson gson = new Gson();
            fos.write(gson.toJson(migraine).getBytes());
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Prefers the JSON file. If it does not exist, it converts the older serialized
     * MigraineSensor0 file. The converted value is not written back, so the old file is read again
     * until a later write creates the JSON file. Returns null when neither file can be read, or
     * when the JSON file does not parse.
     */
    public static MigraineSensor readMigraineSensor(Context context) {
        MigraineSensor migraineSensor = null;

        try (FileInputStream fis = context.openFileInput(MIGRAINSENSOR_FILENAME)) {
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops line breaks, which does not affect JSON because whitespace between
            // tokens is insignificant.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            String json = sb.toString();
            Gson gson = new Gson();
            // Gson returns null for an empty file.
            migraineSensor= gson.fromJson(json, MigraineSensor.class);
        } catch (FileNotFoundException e) {
            // Check if old MigraineSensor0 version file exists
            try (FileInputStream fis = context.openFileInput(MIGRAINSENSOR0_FILENAME)) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                MigraineSensor0 ms0 = (MigraineSensor0) ois.readObject();
                migraineSensor = (MigraineSensor) ms0.newVersion(null);
            } catch (FileNotFoundException fnf) {
                Log.e(TAG, fnf.getMessage());
            } catch (ClassNotFoundException cnfe) {
                Log.e(TAG, cnfe.getMessage());
            } catch (IOException ie) {
                Log.e(TAG, ie.getMessage());
            }
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, e.getMessage());
        }

        return migraineSensor;
    }

    /**
     * Store Migraine Registry
     * @param context Context of the app
     * @param migraineRegistry Updated Migraine Registry
     */
    public static void writeMigraineRegistry(Context context, ArrayList<MigraineSensor> migraineRegistry) {
        try (FileOutputStream fos = context.openFileOutput(MIGRAINREGISTRY_FILENAME, Context.MODE_PRIVATE)) {
            Gson gson = new Gson();
            fos.write(gson.toJson(migraineRegistry).getBytes());
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns an empty list when the file is missing or does not parse. If the file exists but is
     * empty, Gson returns null and so does this method.
     */
    public static ArrayList<MigraineSensor> readMigraineRegistry(Context context) {
        ArrayList<MigraineSensor> migraineRegistry = new ArrayList<MigraineSensor>();

        try (FileInputStream fis = context.openFileInput(MIGRAINREGISTRY_FILENAME)) {
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            String json = sb.toString();
            Gson gson = new Gson();
            migraineRegistry = gson.fromJson(json,new TypeToken<ArrayList<MigraineSensor>>() {}.getType());
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, e.getMessage());
        }

        return migraineRegistry;
    }


}
