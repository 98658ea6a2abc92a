// Stand-in for Chaquopy (its runtime cannot run outside Android): runs src/main/python with the machine's python3.
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Chaquopy's Python, whose runtime can't run outside Android: one python3 process
 * (/usr/bin/python3 where it exists, else python3 on the PATH) runs the project's modules from
 * src/main/python (system property python.path overrides) and answers one JSON line per call.
 * System properties named python.env.NAME are set as the variable NAME before each call.
 */
public class Python {
    private static final String DRIVER = String.join("\n",
            "import importlib, json, os, sys",
            "sys.path.insert(0, sys.argv[1])",
            "out, sys.stdout = sys.stdout, sys.stderr",
            "for line in sys.stdin:",
            "    call = json.loads(line)",
            "    os.environ.update(call['env'])",
            "    try:",
            "        r = getattr(importlib.import_module(call['module']), call['name'])(*call['args'])",
            "        answer = {'none': r is None, 'str': str(r)}",
            "    except Exception as e:",
            "        answer = {'error': type(e).__name__ + ': ' + str(e)}",
            "    out.write(json.dumps(answer) + '\\n')",
            "    out.flush()");

    private static Python instance;

    private final Writer in;
    private final BufferedReader out;

    private Python(Process process) {
        this.in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) {
            throw new IllegalStateException("Python already started");
        }
        String exe = new File("/usr/bin/python3").exists() ? "/usr/bin/python3" : "python3";
        String path = new File(System.getProperty("python.path", "src/main/python")).getAbsolutePath();
        try {
            instance = new Python(new ProcessBuilder(exe, "-c", DRIVER, path)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start());
        } catch (IOException e) {
            throw new PyException("OSError: " + e.getMessage());
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Python not started");
        }
        return instance;
    }

    /**
     * Unlike Chaquopy, whose getModule imports the module and throws PyException when it is
     * missing, this stub imports nothing, so a missing module shows up only as an error from the
     * first callAttr.
     */
    public PyObject getModule(String name) {
        return new PyObject(name, "<module '" + name + "'>");
    }

    synchronized PyObject call(String module, String name, Object[] args) {
        JSONObject answer;
        try {
            JSONObject env = new JSONObject();
            for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
                if (e.getKey().toString().startsWith("python.env.")) {
                    env.put(e.getKey().toString().substring(11), e.getValue().toString());
                }
            }
            JSONArray list = new JSONArray();
            for (Object arg : args) {
                list.put(arg);
            }
            in.write(new JSONObject().put("module", module).put("name", name).put("args", list)
                    .put("env", env) + "\n");
            in.flush();
            String line = out.readLine();
            if (line == null) {
                throw new IOException("python3 exited");
            }
            answer = new JSONObject(line);
        } catch (IOException | JSONException e) {
            throw new PyException("OSError: " + e.getMessage());
        }
        if (answer.has("error")) {
            throw new PyException(answer.optString("error"));
        }
        // Unlike Chaquopy, which returns a PyObject wrapping the live Python object, this stub
        // keeps only the result's str(), so no attributes or methods of the result can be reached.
        return answer.optBoolean("none") ? null : new PyObject(null, answer.optString("str"));
    }
}
