package net.elrenix.core;

import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androlua.LuaDexLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.elrenix.lua.host.LuaHost;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.luaj.vm2.lib.jse.LuajavaLib;

/**
 * Runs Lua for one screen, as AndroLua's activity does: the global {@code activity}, Java objects
 * whose methods Lua calls as {@code obj.m()} or {@code obj:m()}, and {@code loadstring}. A Lua
 * error is shown to the user (through the host's showMessage when the screen is a LuaHost) and
 * logged, and the call returns null.
 */
public class LuaSupport {

    private final AppCompatActivity activity;
    private Globals globals;
    private LuaDexLoader dexLoader;

    public LuaSupport(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void init() {
        globals = JsePlatform.standardGlobals();
        globals.set("activity", toLua(activity));
        globals.set("loadstring", globals.get("load"));
        globals.load(new AppLuajava());
    }

    /**
     * luajava finding classes through the app's class loader (luaj's own asks the system's), its
     * classes and objects taking '.' calls as well as ':'; public for luaj.
     */
    public static class AppLuajava extends LuajavaLib {
        @Override
        protected Class classForName(String name) throws ClassNotFoundException {
            return Class.forName(name, true, LuaSupport.class.getClassLoader());
        }

        @Override
        public Varargs invoke(Varargs args) {
            return wrap(super.invoke(args).arg1());
        }
    }

    public LuaDexLoader getLuaDexLoader() {
        if (dexLoader == null) {
            dexLoader = new LuaDexLoader(activity);
        }
        return dexLoader;
    }

    /** Runs a Lua file (a relative path is taken from the app's files folder) and returns its result. */
    public Object doFile(String path, Object... args) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(activity.getFilesDir(), path);
        }
        try (InputStream in = new FileInputStream(file)) {
            return call(globals.load(in, "@" + file.getName(), "bt", globals), args);
        } catch (Exception e) {
            return report(e);
        }
    }

    public Object doString(String code, Object... args) {
        try {
            return call(globals.load(code), args);
        } catch (Exception e) {
            return report(e);
        }
    }

    /** Calls the global function name; calling a name that is not defined is an error. */
    public Object runFunction(String name, Object... args) {
        try {
            LuaValue function = globals.get(name);
            if (!function.isfunction()) {
                throw new LuaError("function " + name + " is not defined");
            }
            return call(function, args);
        } catch (Exception e) {
            return report(e);
        }
    }

    private Object call(LuaValue function, Object[] args) {
        LuaValue[] values = new LuaValue[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = toLua(args[i]);
        }
        return toJava(function.invoke(LuaValue.varargsOf(values)).arg1());
    }

    private Object report(Exception e) {
        String message = e instanceof LuaError ? e.getMessage() : e.toString();
        Log.e("lua", message);
        activity.runOnUiThread(() -> {
            if (activity instanceof LuaHost) {
                ((LuaHost) activity).showMessage(message);
            } else {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
        return null;
    }

    static LuaValue toLua(Object object) {
        if (object instanceof LuaValue) {
            return (LuaValue) object;
        }
        if (object instanceof com.luajava.LuaTable) {
            return ((com.luajava.LuaTable) object).getTable();
        }
        return wrap(CoerceJavaToLua.coerce(object));
    }

    /** A Java object or class as luaj gives it, as a JavaObject. */
    private static LuaValue wrap(LuaValue value) {
        return value.type() == LuaValue.TUSERDATA && !(value instanceof JavaObject) ? new JavaObject(value.touserdata(), value) : value;
    }

    static Object toJava(LuaValue value) {
        switch (value.type()) {
            case LuaValue.TNIL:
                return null;
            case LuaValue.TBOOLEAN:
                return value.toboolean();
            case LuaValue.TNUMBER:
                return value.isinttype() ? (Object) value.tolong() : (Object) value.todouble();
            case LuaValue.TSTRING:
                return value.tojstring();
            case LuaValue.TUSERDATA:
                return value.touserdata();
            case LuaValue.TTABLE:
                return new com.luajava.LuaTable((LuaTable) value);
            default:
                return value;
        }
    }

    /** A Java object or class in Lua whose methods (and a class's new) may be called with '.' as well as ':'. */
    private static class JavaObject extends LuaUserdata {
        private final LuaValue coerced;

        JavaObject(Object object, LuaValue coerced) {
            super(object);
            this.coerced = coerced;
        }

        @Override
        public LuaValue get(LuaValue key) {
            final LuaValue member = coerced.get(key);
            if (!member.isfunction()) {
                return wrap(member);
            }
            // A constructor takes no object before its arguments, a method takes its own.
            final boolean constructor = m_instance instanceof Class && key.tojstring().equals("new");
            return new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    Varargs rest = args.narg() > 0 && args.arg1() == JavaObject.this ? args.subargs(2) : args;
                    return wrap(member.invoke(constructor ? rest : LuaValue.varargsOf(coerced, rest)).arg1());
                }
            };
        }
    }
}
