package com.soldaren.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Data the game and the bridge exchange: JSON objects keyed by MoleDefine.AttrName.
 */
public class MoleSDKData
{
	public static class BaseData
	{
		private final Map<String, String> _data = new HashMap<String, String>();

		/**
		 * Adds the fields of a JSON object; a string that is no JSON object adds nothing.
		 */
		public void StringToData(String str)
		{
			try
			{
				// The whole string is parsed before any field is added, so a string that fails to
				// parse leaves the data unchanged.
				JSONObject json = new JSONObject(str);
				Iterator<String> keys = json.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					// Numbers and nested values are kept as their text. A key already present is
					// overwritten by the newer value.
					_data.put(key, json.optString(key));
				}
			}
			catch (JSONException e)
			{
				MoleLog.i("Not a data string: " + str);
			}
		}

		/**
		 * null when the data has no such key.
		 */
		public String GetData(String key)
		{
			return _data.get(key);
		}

		/**
		 * 0 when the data has no such key or its value is no whole number.
		 */
		public int GetInt(String key)
		{
			try
			{
				// A missing key means parseInt(null), which also throws NumberFormatException, so
				// it gives 0 too.
				return Integer.parseInt(_data.get(key));
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}

		public void SetData(String key, String value)
		{
			_data.put(key, value);
		}

		public String DataToString()
		{
			// Every value goes out as a JSON string, so a field read in as 5 comes back as "5".
			return new JSONObject(_data).toString();
		}
	}
}
