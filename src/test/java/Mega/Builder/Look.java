package Mega.Builder;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What tests look at: each frame as the game posts it, the words of the game's texts, and dialog items. */
final class Look
{
	/** Phone's surface, whose holder first shows each finished frame to the watcher (on the game thread). */
	@Implements(SurfaceView.class)
	public static class Surface extends Phone.ScreenSurface
	{
		static volatile Runnable watcher;

		@Implementation
		@Override
		protected SurfaceHolder getHolder()
		{
			return (SurfaceHolder)Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
				if (method.getName().equals("unlockCanvasAndPost") && watcher != null)
					watcher.run();
				try
				{
					return method.invoke(Phone.current, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			});
		}
	}

	/** The words of a string id (Integer, as its format wraps it) or of a text object. */
	static String words(Object text)
	{
		if (!(text instanceof Integer))
			return Text._debugToString(text, 0, Text.getTextLength(text), 0);
		int id = (Integer)text & 0xFFFF;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < Text.getTextLength(id); i++)
		{
			int c = Text.getCharAt(id, i);
			s.append(c == 0xFFFE ? '\n' : Sprite2Data.loadedCharMap.charAt(c));
		}
		return s.toString();
	}

	/** The words a dialog item shows (a string id or its own glyph buffer). */
	static String words(DialogItem item)
	{
		Object buffer = field(item, "typeObject");
		return words(buffer instanceof char[] ? buffer : (Object)field(item, "typeInt"));
	}

	/** The string id a dialog item shows, without the long-text bit. */
	static int textId(DialogItem item)
	{
		return (Integer)field(item, "typeInt") & 0xFFFF;
	}

	/** A field of the object, or a static field when o is a class. */
	static Object field(Object o, String name)
	{
		try
		{
			Field f = (o instanceof Class ? (Class<?>)o : o.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
