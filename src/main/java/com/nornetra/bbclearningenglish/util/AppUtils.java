/*
 * Static helpers with no shared state. They turn pipe-separated word lists into HTML with bold
 * entries, keep marker keys in named SharedPreferences files, check connectivity and storage, pull
 * an eleven-character video id from a YouTube link, and start the rate-app prompt. getFirstWords,
 * getSecondWords, highlightWords and formatNumberedHtml expect entries of the form "word~second
 * part" and split them on '~', while buildHtmlExamples expects "heading - EX: example".
 * saveString, hasPreference, getPreferenceKeys and removePreference together treat a preferences
 * file as a set of keys, since each key is stored with itself as its value.
 */
package com.nornetra.bbclearningenglish.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.nornetra.bbclearningenglish.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils
{
	public static String buildHtmlExamples(String html, String words)
	{
		String[] wordsA = html.trim().split("\\|"),
		         wrdsArr= words.trim().split("\\|");

		String[] strA   = wordsA[0].split(" - EX: ");
		html            = "1. <b>" + strA[0] + "</b><br/>";
		html            += strA[1].replace(strA[0].trim(), "<b>" + strA[0].trim() + "</b>");

		strA            = wordsA[1].split(" - EX: ");
		html            += "<br/><br/>2. <b>" + strA[0] + "</b><br/>";
		html            += strA[1].replace(strA[0].trim(), "<b>" + strA[0].trim() + "</b>");

		strA            = wordsA[2].split(" - EX: ");
		html            += "<br/><br/>3. <b>" + strA[0] + "</b><br/>";
		html            += strA[1].replace(strA[0].trim(), "<b>" + strA[0].trim() + "</b>");

		strA            = wordsA[3].split(" - EX: ");
		html            += "<br/><br/>4. <b>" + strA[0] + "</b><br/>";
		html            += strA[1].replace(strA[0].trim(), "<b>" + strA[0].trim() + "</b>");

		strA            = wordsA[4].split(" - EX: ");
		html            += "<br/><br/>5. <b>" + strA[0] + "</b><br/>";
		html            += strA[1].replace(strA[0].trim(), "<b>" + strA[0].trim() + "</b>");
		html            += "<br/><br/>";

		return html;
	}

	/**
	 * Returns a new mutable list holding only "1", which setLocalizedText maps to its first string
	 * resource.
	 */
	public static List<String> getDefaultList()
	{
		List<String> list = new ArrayList<>();
		list.add("1");
		return list;
	}

	/**
	 * Lists every key in the named private preferences file, whatever its value type, in the order
	 * of the map from getAll, which is not guaranteed. An empty or absent file gives an empty
	 * list.
	 */
	public static List<String> getPreferenceKeys(Context context, String fileName)
	{
		Map<String, ?> prefsMap = context
                .getSharedPreferences(fileName, Context.MODE_PRIVATE)
				.getAll();
		List<String> keysList = new ArrayList<>();

		for(Map.Entry<String, ?> v : prefsMap.entrySet())
		{
			keysList.add(v.getKey());
		}

		return keysList;
	}

	/**
	 * monitor() counts this launch before showRateDialogIfMeetsConditions checks the thresholds:
	 * no wait after install, at least three launches, and two days between reminders after
	 * "later". The click listener ignores the chosen button.
	 */
	public static void initRateDialog(Activity activity)
	{
		hotchemi.android.rate.AppRate.with(activity)
			.setInstallDays(0)
			.setLaunchTimes(3)
			.setRemindInterval(2)
			.setShowLaterButton(true)
			.setDebug(false)
			.setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener()
			{
				@Override
				public void onClickButton(int value) {}
			})
			.monitor();

		hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(activity);
	}

	/**
	 * Stores the key as its own value, so the entry only marks presence: hasPreference detects it
	 * and removePreference clears it. apply() writes asynchronously.
	 */
	public static void saveString(Context context, String fileName, String key)
	{
		SharedPreferences.Editor editor =
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
		editor.putString(key, key);
		editor.apply();
	}

	/**
	 * Maps the codes "1" to "13" to string resources, and any other value leaves the view's text
	 * unchanged. str must not be null. Every comparison runs, but at most one can match.
	 */
	public static void setLocalizedText(String str, TextView view)
	{	if (str.equals("1"))
		{
            view.setText(R.string.str_tews);
        }

		if (str.equals("2"))
		{
            view.setText(R.string.str_witn);
        }

		if (str.equals("3"))
		{
            view.setText(R.string.str_sme);
        }

		if (str.equals("4"))
		{
            view.setText(R.string.str_p);
        }

		if (str.equals("5"))
		{
            view.setText(R.string.str_d);
        }

		if (str.equals("6"))
		{
            view.setText(R.string.str_nr);
        }

		if (str.equals("7"))
		{
            view.setText(R.string.str_l);
        }

		if (str.equals("8"))
		{
            view.setText(R.string.str_smv);
        }

		if (str.equals("9"))
		{
            view.setText(R.string.str_smg);
        }

		if (str.equals("10"))
		{
            view.setText(R.string.str_eaw);
        }

		if (str.equals("11"))
		{
            view.setText(R.string.str_ss);
        }

		if (str.equals("12"))
		{
            view.setText(R.string.str_nre);
        }

		if (str.equals("13"))
		{
            view.setText(R.string.str_eau);
        }
	}

	/**
	 * Formats as abbreviated month, two-digit day and four-digit year, using the device's default
	 * locale for the month name.
	 */
	public static void setFormattedDate(Date date, TextView view)
	{
		SimpleDateFormat ft =
			new SimpleDateFormat ("MMM dd, yyyy");
		view.setText(ft.format(date));
	}

	/**
	 * Below Android 6.0 (M) the permission is granted at install, so the method returns true
	 * without using the check result. From M on, it reports the runtime grant.
	 */
	public static boolean hasStoragePermission(Context context)
	{
		int res =
				androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return res == PackageManager.PERMISSION_GRANTED;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns the part before the first '~' of each pipe-separated entry, or the whole entry when
	 * it has no '~'. For example, "go~went|see~saw" gives ["go", "see"].
	 */
	public static String[] getFirstWords(String str)
	{
		String[] strA = str.split("\\|"),
		         arr  = new String[strA.length];

		for (int i = 0; i < strA.length; i++)
		{
			String wrd = strA[i];
			arr[i] = wrd.split("~")[0];
		}

		return arr;
	}

	public static String highlightWords(String str, String words)
	{
		String[] wrdA = words.split("\\|"),
		         strA;

		for (String wrd : wrdA)
		{
			strA= wrd.split("~");
			str = str.replace(strA[0].trim(), "<b>" + strA[0] + "</b>");
		}

		return str;
	}

	public static void removePreference(Context context, String fileName, String key)
	{
		SharedPreferences.Editor editor =
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
		editor.remove(key);
		editor.apply();
	}

	/**
	 * Requires the active network to be both available and connected. Any exception is printed and
	 * reported as false.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo    = cm.getActiveNetworkInfo();

			return netInfo != null &&
				netInfo.isAvailable() &&
				netInfo.isConnected();
		}
		catch (Exception ex)
		{
			System.out.println("CheckConnectivity Exception: " + ex.getMessage());
		}

		return false;
	}

	/**
	 * Each pipe-separated entry must contain '~', or this throws. The part after the first '~' is
	 * returned, so "go~went|see~saw" gives ["went", "saw"] and "a~b~c" gives "b".
	 */
	public static String[] getSecondWords(String str)
	{
		String[] strArr = str.split("\\|"),
		         strA;
		String[] arr = new String[strArr.length];

		for (int i = 0; i < strArr.length; i++)
		{
			strA = strArr[i].split("~");
			arr[i] = strA[1];
		}

		return arr;
	}

	/**
	 * Unlike isNetworkAvailable, this checks only isConnected, uses the application context and
	 * lets exceptions propagate. The boxed result is never null.
	 */
	public static Boolean hasActiveConnection(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork               = connectivityManager.getActiveNetworkInfo();

		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Returns "" for null, blank or non-http input, and for links whose captured id is not exactly
	 * eleven characters long.
	 */
	public static String extractYoutubeId(String url)
	{
		if (url == null ||
			url.trim().length() <= 0 ||
			!url.startsWith("http"))
		{
            return "";
        }

		String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";

		CharSequence input = url;
		Pattern pattern    = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher    = pattern.matcher(input);

		if (matcher.matches())
		{
    		String groupIndex1 = matcher.group(7);

    		if (groupIndex1 != null && groupIndex1.length() == 11)
			{
                return groupIndex1;
            }
		}

		return "";
	}

	/**
	 * Puts two line breaks before each literal "1." to "5." and bolds the number, then bolds each
	 * entry's trimmed first word; the first entry's word also gets two leading breaks. For
	 * example, str "1. go" with words "go~went" gives "<br/><br/><b>1.</b>
	 * <br/><br/><b>go</b><br/><br/>".
	 */
	public static String formatNumberedHtml(String str, String words)
	{
		String[] arr = words.split("\\|"),
				 strA;

		str = str.replace("1.", "<br/><br/><b>1.</b>")
			.replace("2.", "<br/><br/><b>2.</b>")
			.replace("3.", "<br/><br/><b>3.</b>")
			.replace("4.", "<br/><br/><b>4.</b>")
			.replace("5.", "<br/><br/><b>5.</b>");

		for (int i = 0; i < arr.length; i++)
		{
			strA = arr[i].split("~");
			str = i == 0 ?
				str.replace(strA[0].trim(), "<br/><br/><b>" + strA[0] + "</b>"):
				str.replace(strA[0].trim(), "<b>" + strA[0] + "</b>");
		}

		str += "<br/><br/>";
		return str;
	}

	/**
	 * True when the key holds a String value, as saveString writes.
	 */
	public static boolean hasPreference(Context context, String fileName, String key)
	{
        SharedPreferences prefs =
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getString(key, null) !=  null;
	}

	/**
	 * Looks for the file in the bbc_audio_files folder at the root of external storage. A null
	 * name gives false.
	 */
	public static boolean audioFileExists(String fileName)
	{
        boolean tf = false;

        if (fileName != null)
        {
            File directory = new File(Environment.getExternalStorageDirectory() +
                    "/bbc_audio_files");
            File file = new File(directory.getAbsolutePath() + "/" + fileName);
            tf = file.exists();
        }

		return tf;
	}

    public static String toMp3FileName(String url)
    {
        String fileName = null;

        if (url != null)
        {
            try
            {
                fileName = url.substring(url.lastIndexOf('/') + 1,
                        url.lastIndexOf('.')) + ".mp3";
            }
            catch(Exception ex)
            {
                Log.w("AppUtils", "No file name in " + url, ex);
            }
        }

        return fileName;
    }
}
