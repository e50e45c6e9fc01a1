/*
 * Validates a creator pack by running installed JavaScript in a sandboxed Rhino context and
 * returning the script's JSON verdict. validate passes the pack text, the catalog and a published
 * flag to ForgeCreator.validate; when any event has encounters, it also runs
 * ForgeEnemyCompiler.validatePack from files read through the TextSource and merges that verdict.
 * Once a TextSource is set, the script and catalog strings are dropped after each call and reread
 * on the next. Each run gets a fresh Engine with a ten-second deadline, an instruction budget,
 * interpreted mode and no Java class access, and any runtime failure becomes an IOException.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ClassShutter;

public final class OfflineCreatorValidator
        implements OfflineCreatorStore.Validator {
    public interface TextSource {
        String read(String relative);
    }

    private String script;
    private String catalog;
    private TextSource textSource;

    public OfflineCreatorValidator(String script, String catalog)
            throws IOException {
        // Limits count chars, not bytes: 262,144 for the script and 8,388,608 for the catalog.
        if (
                script.length() > 262_144 ||
                        catalog.length() > 8 * 1024 * 1024
        ) throw new IOException("Creator validation asset limit");
        this.script = script;
        this.catalog = catalog;
    }

    /**
     * Inputs are dropped only when a TextSource can reload them; without one they stay so validate
     * can run again.
     */
    public void releaseInputs() {
        if (textSource != null) {
            script = null;
            catalog = null;
        }
    }

    public void textSource(TextSource source) {
        textSource = source;
    }

    /**
     * Synchronized because script and catalog are reloaded and dropped around each call.
     */
    @Override public synchronized JSONObject validate(JSONObject pack)
            throws IOException, JSONException {
        try {
            // script is null only after releaseInputs, which clears it only when textSource is
            // set, so the reads here have a source.
            if (script == null) {
                script = textSource.read("creator-model.js");
                catalog = textSource.read("creator-catalog.json");
            }
            String value = pack.toString();
            // 512 * 1024 = 524,288 chars of serialized pack.
            if (value.length() > 512 * 1024) {
                throw new IOException("Creator validation payload limit");
            }
            JSONObject result = execute(
                    script,
                    "ForgeCreator",
                    "validate",
                    new String[] {
                            value,
                            catalog,
                            "{\"published\":true}"
                    }
            );
            JSONArray events = pack.optJSONArray("events");
            boolean enemies = false;
            for (int i = 0; events != null && i < events.length(); i++) {
                // A single event with "encounters" is enough to run the enemy check.
                enemies |= events.getJSONObject(i).has("encounters");
            }
            if (enemies) {
                if (textSource == null) {
                    throw new IOException("Enemy validation assets unavailable");
                }
                JSONObject enemy = execute(
                        textSource.read("enemy-compiler.js"),
                        "ForgeEnemyCompiler",
                        "validatePack",
                        new String[] {
                                value,
                                textSource.read("enemy-catalog.json")
                        }
                );
                // A failed enemy check forces valid to false and appends its errors after the
                // creator errors; this needs the creator result to hold an "errors" array, or
                // getJSONArray throws JSONException. A passing enemy check leaves the result
                // untouched.
                if (!enemy.getBoolean("valid")) {
                    result.put("valid", false);
                    JSONArray errors = enemy.getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        result.getJSONArray("errors").put(errors.get(i));
                    }
                }
            }
            return result;
        } finally {
            releaseInputs();
        }
    }

    /**
     * Evaluates the script in a fresh scope, turns each payload string into a native value with
     * the script scope's own JSON.parse, calls root.method with root as this, then sends the
     * result through JSON.stringify and back into a Java JSONObject. A missing root or method
     * surfaces as a ClassCastException, and a result of undefined fails to parse; both are
     * RuntimeExceptions and are wrapped in IOException.
     */
    static JSONObject execute(
            String script,
            String root,
            String method,
            String[] payload
    ) throws IOException {
        try {
            return (JSONObject) new Engine().call(new ContextAction<JSONObject>() {
                @Override public JSONObject run(Context context) {
                    ScriptableObject scope = context.initSafeStandardObjects();
                    context.evaluateString(scope, script, "installed-creator.js", 1, null);
                    Object[] values = new Object[payload.length];
                    for (int i = 0; i < payload.length; i++) {
                        values[i] = parse(context, scope, payload[i]);
                    }
                    Scriptable guest = (Scriptable) ScriptableObject.getProperty(scope, root);
                    Object result = ((org.mozilla.javascript.Function)
                            ScriptableObject.getProperty(guest, method))
                            .call(context, scope, guest, values);
                    Scriptable json = (Scriptable) ScriptableObject.getProperty(scope, "JSON");
                    Object text = ((org.mozilla.javascript.Function)
                            ScriptableObject.getProperty(json, "stringify"))
                            .call(context, scope, json, new Object[] {result});
                    try {
                        return new JSONObject(Context.toString(text));
                    } catch (JSONException failure) {
                        throw new EvaluatorException("Creator validation result invalid");
                    }
                }
            });
        } catch (RuntimeException failure) {
            throw new IOException("Creator validator failed safely", failure);
        }
    }

    static Object parse(Context context, Scriptable scope, String value) {
        Scriptable json = (Scriptable) ScriptableObject.getProperty(scope, "JSON");
        return ((org.mozilla.javascript.Function)
                ScriptableObject.getProperty(json, "parse"))
                .call(context, scope, json, new Object[] {value});
    }

    /**
     * One Engine is built per execute call, so the step count and deadline cover a single run.
     */
    static final class Engine extends ContextFactory {
        /**
         * 10_000_000_000 ns is ten seconds, counted from construction.
         */
        final long deadline = System.nanoTime() + 10_000_000_000L;
        long steps;

        @Override protected Context makeContext() {
            Context context = super.makeContext();
            // Level -1 selects the interpreter, which Rhino needs before it reports instruction
            // counts.
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            context.setInstructionObserverThreshold(10_000);
            context.setMaximumInterpreterStackDepth(128);
            // Refusing every class name hides all Java classes from the script.
            context.setClassShutter(new ClassShutter() {
                @Override public boolean visibleToScripts(String name) {
                    return false;
                }
            });
            return context;
        }

        @Override protected void observeInstructionCount(Context context, int count) {
            steps += count;
            // Checked only when Rhino reports roughly every 10,000 instructions, so a run can
            // overshoot by one interval; the exception aborts the script and reaches execute as an
            // IOException.
            if (steps > 20_000_000 || System.nanoTime() > deadline) {
                throw new EvaluatorException("Creator validation budget exceeded");
            }
        }
    }
}
