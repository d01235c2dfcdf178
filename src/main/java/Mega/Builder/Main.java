package Mega.Builder;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Activity. It makes the game thread once; the thread outlives a recreated activity, which
 * hands itself to it instead of starting a second game.
 */
public class Main extends Activity
{
	private static GameThread gameThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (gameThread == null)
			gameThread = new GameThread(this);
		else
			gameThread.recreateView(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Screen.hideNotify();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Screen.showNotify();
	}

	/**
	 * The back key belongs to the game, which gets it through GameThread.onKey.
	 */
	@Override
	public void onBackPressed()
	{
	}

	static void logMessage(String message)
	{
		Log.i("Mega.Builder", message);
	}

	/**
	 * "MIDlet-Name" is the app's label, "MIDlet-Version" its versionName; other names come from
	 * the manifest's meta-data. Null when absent.
	 */
	String getAppProperty(String name)
	{
		try
		{
			PackageManager pm = getPackageManager();
			if ("MIDlet-Name".equals(name))
				return getApplicationInfo().loadLabel(pm).toString();
			if ("MIDlet-Version".equals(name))
				return pm.getPackageInfo(getPackageName(), 0).versionName;
			ApplicationInfo info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null || !info.metaData.containsKey(name))
				return null;
			return String.valueOf(info.metaData.get(name));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Opens a data file of the game from the assets ("/game" is the asset "game"); null when it
	 * is missing.
	 */
	InputStream getResourceAsStream(String name)
	{
		try
		{
			return getAssets().open(name.startsWith("/") ? name.substring(1) : name);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
