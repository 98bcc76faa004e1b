/*
 * Fetches an encrypted JSON document over HTTP and exposes one array inside it as a forward-only
 * table of rows and columns. Connection definitions are loaded by name into connObject, from a
 * file or an in-memory array, and getConnURL returns a definition's url. connect sends the
 * request, pulls requestType, tableKey, user and Authorization out of the query string, then
 * decrypts a 200 reply and keeps it in httpResult. The reader methods then work on the array under
 * tableKey: next moves indexNum from -1, column metadata comes from the first row's keys with
 * 1-based indexes, and getValueByIndex reads the current row. The static getTableName and
 * testConnection repeat the same request handling without using instance state.
 */
package com.solronor.database;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.util.CryptUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpCommon {
	/**
	 * Connection definitions keyed by their "name" value; a later entry with the same name
	 * replaces an earlier one.
	 */
	public JSONObject connObject;
	/**
	 * Cursor into the row array: -1 means before the first row, so the first successful next()
	 * call moves it to row 0.
	 */
	public int indexNum;
	/**
	 * Last decrypted reply; it is replaced only when connect reaches the parse step, so a failed
	 * connect leaves the previous data readable.
	 */
	public JSONObject httpResult;
	/**
	 * Key of the row array inside httpResult, set by connect from the tableKey query parameter; a
	 * URL without that parameter leaves the earlier value, or null.
	 */
	public String tableKey;

	public HttpCommon() {
		connObject = new JSONObject();
		indexNum = -1;
		httpResult = new JSONObject();
	}
	
	//桌面客户端设置连接：一次性读入所有文件中定义的连接，存入connObject中
	public boolean setConnFileName(String fileName) {
		String jsonText = "";

		try {
			File jsonFile = new File(fileName);
			FileInputStream fis = new FileInputStream(jsonFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");

			BufferedReader in = new BufferedReader(inputStreamReader);
			String str;
			StringBuffer sb = new StringBuffer();

			while ((str = in.readLine()) != null) {
				sb.append(str);
			}

			in.close();
			jsonText = sb.toString();

			// The file must hold a JSON array of objects that each carry a name; any read or parse
			// error makes the method return false.
			JSONArray jsonArray = JSONArray.parseArray(jsonText);
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				String name = object.getString("name");
				connObject.put(name, object);
			}

			return true;
		} catch (Exception e) {
			return false;
		}

	}
	
	//web版设置连接
	public void setConnObject(JSONArray jsonArray) {
		// Same keying as setConnFileName, but errors reach the caller instead of becoming false.
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			String name = object.getString("name");
			connObject.put(name, object);
		}

	}
	
	/**
	 * 根据url连接到HTTP接口，解密返回的JSON并存入httpResult
	 * connName:连接名
	 * url：HTTP接口的URL
	 * */
	public boolean connect(String connName, String url) {
		// 创建HttpURLConnection对象
		HttpURLConnection connection = null;
		// 从HttpURLConnection对象中获取的输入流
		InputStream is = null;
		BufferedReader br = null;
		String result = null;

		// 打印url到d盘下，a.txt
		try {
			// Each call overwrites this file with the masked URL. If the file cannot be written,
			// the request is sent all the same.
			try {
				File file = new File("D:" + File.separator + "a.txt");

				if (!file.exists()) {
					file.createNewFile();
				}

				FileWriter fileWriter = new FileWriter(file);
				fileWriter.write(maskAuthorization(url));
				fileWriter.flush();
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// 创建URL对象
			String[] urls = url.split("\\?", 2);
			String param = urls[1];
			
			String[] params = param.split("&");
			String paramStr = "";
			// Defaults used when the URL does not set them: a GET with empty user and
			// Authorization headers.
			String requestType = "GET";
			String user = "";
			String authorization = "";

			for (var i = 0; i < params.length; i++) {
				var paramKV = params[i];
				// Every pair must contain '='. A bare key makes kv[1] throw and the whole call
				// fails. A value may be empty and may hold '=' or '?'.
				var kv = paramKV.split("=", 2);

				if (kv[0].equals("requestType")) {
					requestType = kv[1];
				} else if (kv[0].equals("tableKey")) {
					tableKey = kv[1];
				} else if(kv[0].equals("user")) {
					user = kv[1];
				}else if(kv[0].equals("Authorization")) {
					// 14 is the length of "Authorization=", so this takes the whole value, the
					// same text as kv[1].
					authorization = paramKV.substring(14, paramKV.length());
				} else if (i == params.length - 1) {
					paramStr += kv[0] + "=" + URLEncoder.encode(kv[1], "UTF-8");
				} else {
					paramStr += kv[0] + "=" + URLEncoder.encode(kv[1], "UTF-8") + "&";
				}
			}

			// For POST the same paramStr is sent twice, in the query string and again as the form
			// body. Values are already encoded, so only spaces in the path and keys become %20.
			url = (urls[0] + "?" + paramStr).replace(" ", "%20");			
			
			
			
			URL httpUrl = new URL(url);
			// 打开和URL之间的连接
			connection = (HttpURLConnection) httpUrl.openConnection();
			// 设置URL请求的方法
			connection.setRequestMethod(requestType);
			
			// The extracted user and Authorization go out as request headers, not as query
			// parameters.
			connection.setRequestProperty("user", user);
			connection.setRequestProperty("Authorization", authorization);

			if (requestType.equals("POST")) {
				// Output has to be enabled before connect() so that the body can be written
				// afterwards.
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}

			// 设置连接超时时间和读取超时时间
			connection.setConnectTimeout(15000);
			// Waits 15 s to connect and 60 s for data.
			connection.setReadTimeout(60000);
			// 连接
			connection.connect();

			// 新建一个输出流，写入参数
			if (requestType.equals("POST")) {
				
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());

				// 将参数输出到连接
				out.writeBytes(paramStr);

				// 输出完成后刷新并关闭流
				out.flush();
				out.close();
			}

			// 通过连接的输入流获取下载数据
			if (connection.getResponseCode() == 200) {
				
				is = connection.getInputStream();
				br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuffer sbf = new StringBuffer();
				String temp = null;
				// Line breaks are dropped, so the whole body reaches CryptUtil as one string.
				while ((temp = br.readLine()) != null) {
					sbf.append(temp);
				}
				result = sbf.toString();

				CryptUtil cryptUtil = new CryptUtil();
				result = cryptUtil.decrypt(result);


				// The decrypted text must be a JSON object; the reader methods look up tableKey in
				// it.
				httpResult = JSONObject.parseObject(result);
			} else {
				return false;
			}


		} catch (Exception e) {
			// Errors at any step give false; httpResult changes only if the parse already
			// succeeded.
			e.printStackTrace();
			return false;
		} finally {
			// 	关闭资源
			if (null != br) {
				// This cleanup also runs on the early false return for a non-200 status.
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 断开与服务器的连接
			if (null != connection) {
				connection.disconnect();
			}

		}


		// Only a 200 reply that decrypts and parses counts as success.
		return true;
	}
	
	/**
	 * 根据url和tableName连接到一个表格（未实现，始终返回true）
	 * url:连接的URL
	 * tableName：表名
	 * */
	public boolean connect(String url, String tableName, String password) {

		return true;

	}

	/**
	 * Replaces an Authorization value that follows '?' or '&', up to the next '&', e.g.
	 * ?a=1&Authorization=xyz&b=2 becomes ?a=1&Authorization=***&b=2.
	 */
	private static String maskAuthorization(String url) {
		if (url == null) {
			return null;
		}
		return url.replaceAll("(?<=[?&]Authorization=)[^&]*", "***");
	}
	
	/**
	 * Sends the same request as connect but stores nothing. It returns a JSON array string holding
	 * tableKey when the decrypted reply has that top-level key, "[]" when it does not, and null on
	 * a non-200 status or any error.
	 */
	public static String getTableName(String type, String url, String username, String password) {

		JSONArray tables = new JSONArray();

		// 创建HttpURLConnection对象
		HttpURLConnection connection = null;
		// 从HttpURLConnection对象中获取的输入流
		InputStream is = null;
		BufferedReader br = null;
		String result = null;
		String tableKey = "";
		

		try {
			// 创建URL对象
			String[] urls = url.split("\\?", 2);
			String param = urls[1];
			
			String[] params = param.split("&");
			String paramStr = "";
			String requestType = "GET";
			String user = "";
			String authorization = "";

			for (var i = 0; i < params.length; i++) {
				var paramKV = params[i];
				var kv = paramKV.split("=", 2);

				if (kv[0].equals("requestType")) {
					requestType = kv[1];
				} else if (kv[0].equals("tableKey")) {
					tableKey = kv[1];
				} else if(kv[0].equals("user")) {
					user = kv[1];
				}else if(kv[0].equals("Authorization")) {
					authorization = paramKV.substring(14, paramKV.length());
				} else if (i == params.length - 1) {
					paramStr += kv[0] + "=" + URLEncoder.encode(kv[1], "UTF-8");
				} else {
					paramStr += kv[0] + "=" + URLEncoder.encode(kv[1], "UTF-8") + "&";
				}
			}

			url = (urls[0] + "?" + paramStr).replace(" ", "%20");
			
			URL httpUrl = new URL(url);
			// 打开和URL之间的连接
			connection = (HttpURLConnection) httpUrl.openConnection();
			// 设置URL请求的方法
			connection.setRequestMethod(requestType);
			
			connection.setRequestProperty("user", user);
			connection.setRequestProperty("Authorization", authorization);

			if (requestType.equals("POST")) {
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}

			// 设置连接超时时间和读取超时时间
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			// 连接
			connection.connect();

			// 新建一个输出流，写入参数
			if (requestType.equals("POST")) {
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());

				// 将参数输出到连接
				out.writeBytes(paramStr);

				// 输出完成后刷新并关闭流
				out.flush();
				out.close();
			}

			// 通过连接的输入流获取下载数据
			if (connection.getResponseCode() != 200) {
				return null;
			} else {

				is = connection.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1){
					baos.write(buffer, 0, len);
				}

				// toString() decodes with the platform default charset, whereas connect reads the
				// body as UTF-8.
				String jsonString = baos.toString();

				CryptUtil cryptUtil = new CryptUtil();
				result = cryptUtil.decrypt(jsonString);

				JSONObject resultObject = JSONObject.parseObject(result);

				Set<String> keys = resultObject.keySet();
			     // This loop only checks whether tableKey is a key, so at most one name is added.
			     for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
			        String key = iterator.next();
			        if(key.equals(tableKey)) {
			        	tables.add(key);
			        }
			     }
			

			}

			return tables.toString();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// 	关闭资源
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 断开与服务器的连接
			if (null != connection) {
				connection.disconnect();
			}

		}
	}
	
	/**
	 * Copies the first count rows of the tableKey array into maps and turns every value into a
	 * String, so a JSON null becomes "null". With count 10 and 3 rows the list holds 3 maps; count
	 * 0 or less gives an empty list. A missing array throws to the caller.
	 */
	public List<Map<String,Object>> getResultsByPage(String connName, String sql, int count){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	
		JSONArray value = httpResult.getJSONArray(tableKey);
		for(int i = 0; i < count; i ++) {
			Map<String,Object> map = new HashMap<String,Object>();
			// Indexes past the end add nothing; a JSON null row adds an empty map.
			if(i < value.size()) {
				JSONObject object = value.getJSONObject(i);
				
				if(object != null) {
					for (Iterator<String> iterator = object.keySet().iterator(); iterator.hasNext();) {
			            String key = iterator.next();
			            map.put(key, String.valueOf(object.get(key)));
					}
				}
				list.add(map);
			}
			
			
		}
		
		return list;
	}
	
	 /**
	  * Sends the same request as connect and returns true only for a 200 reply whose body could be
	  * read; the body itself is discarded.
	  */
	 public static boolean testConnection(String type,
			 String url, String username, String password) {
	        // 创建HttpURLConnection对象
			try {


				HttpURLConnection connection = null;
				// 从HttpURLConnection对象中获取的输入流
				InputStream is = null;
				BufferedReader br = null;
				String tableKey = "";

				try {
					// 创建URL对象

					String[] urls = url.split("\\?", 2);
					String param = urls[1];

					String[] params = param.split("&");
					String paramStr = "";
					String requestType = "GET";
					String user = "";
					String authorization = "";

					for (var i = 0; i < params.length; i++) {
						var paramKV = params[i];
						var kv = paramKV.split("=", 2);

						if (kv[0].equals("requestType")) {
							requestType = kv[1];
						} else if (kv[0].equals("tableKey")) {
							tableKey = kv[1];
						} else if(kv[0].equals("user")) {
							user = kv[1];
						} else if(kv[0].equals("Authorization")) {
							authorization = paramKV.substring(14, paramKV.length());
						} else if (i == params.length - 1) {
							paramStr += kv[0] + "=" + URLEncoder.encode(kv[1], "UTF-8");
						} else {
							paramStr += kv[0] + "=" + URLEncoder.encode(kv[1], "UTF-8") + "&";
						}
					}

					url = (urls[0] + "?" + paramStr).replace(" ", "%20");

					URL httpUrl = new URL(url);
					// 打开和URL之间的连接
					connection = (HttpURLConnection) httpUrl.openConnection();
					// 设置URL请求的方法
					connection.setRequestMethod(requestType);

					connection.setRequestProperty("user", user);
					connection.setRequestProperty("Authorization", authorization);

					if (requestType.equals("POST")) {
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.setUseCaches(false);
						connection.setInstanceFollowRedirects(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}

					// 设置连接超时时间和读取超时时间
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(60000);
					// 连接
					connection.connect();

					// 新建一个输出流，写入参数
					if (requestType.equals("POST")) {
						DataOutputStream out = new DataOutputStream(connection.getOutputStream());

						// 将参数输出到连接
						out.writeBytes(paramStr);

						// 输出完成后刷新并关闭流
						out.flush();
						out.close();
					}

					// 通过连接的输入流获取下载数据
					if (connection.getResponseCode() == 200) {

						is = connection.getInputStream();
						br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuffer sbf = new StringBuffer();
						String temp = null;
						while ((temp = br.readLine()) != null) {
							sbf.append(temp);
							sbf.append("\r\n");
						}

						return true;

					} else {
						return false;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					// 	关闭资源
					if (null != br) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (null != is) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// 断开与服务器的连接
					connection.disconnect();

				}
			}catch(Exception ee) {
				// Failures the inner catches do not handle, such as a URL without '?', end here as
				// false.
				return false;
			}
	    }
	 
	/**
	 * Column names are the first row's keys in keySet order; that same order fixes the 1-based
	 * indexes used by the other field methods. An empty httpResult gives "[]", and a missing or
	 * empty row array gives null.
	 */
	public String getFieldNames(String sql) {
		JSONArray names = new JSONArray();
		try {
			if(httpResult.size()>0) {
				JSONArray value = httpResult.getJSONArray(tableKey);
				JSONObject item = value.getJSONObject(0);
				
				for (Iterator<String> it = item.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					names.add(key);
					
				}

			}
			
		} catch (Exception e) {
			return null;
		}
		
		return names.toString();
	}
	
	/**
	 * With 3 rows, indexNum moves -1→0→1→2 and the first three calls return true; the fourth sees
	 * 2 ≥ 2 and returns false. An empty array (size-1 = -1), an empty httpResult or a missing
	 * array returns false at once.
	 */
	public boolean next(){
		try {
			
			if(httpResult.size()>0) {
		
				JSONArray value = httpResult.getJSONArray(tableKey);
				if(indexNum >= value.size()-1)
					return false;
				else {
					indexNum++;
											
				}
				
			}else
				return false;
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Each branch assigns 1, so the parse attempts do not change the result. It is 1 for any index
	 * whenever the first row can be read, and 0 when httpResult is empty or the array or its first
	 * row is missing.
	 */
	public int getFieldTypeByIndex(int index){
		try {
			
			if(httpResult.size()>0) {
				int i = 1, type = 1;
				JSONArray value = httpResult.getJSONArray(tableKey);
				JSONObject item = value.getJSONObject(0);
				
				for (Iterator<String> it = item.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					String fieldValue = item.getString(key);
					if(i == index) {
						try {
							
							type = 1;
							Integer.parseInt(fieldValue);						
							
						}catch(Exception e) {
							
							
							try {
								type = 1;
								Double.parseDouble(fieldValue);								
							}catch(Exception ee) {
								
								type = 1;
							}
							
						}finally {
							
							// The break in finally ends the scan once the requested column has
							// been tried.
							break;
						}
						

					}
					i++;
					
				}
				return type;
			}else
				return 0;
			
		} catch (Exception e) {
			return 0;
		}
		
		
	}
	
	/**
	 * Index 1 is the first key of row 0; an index of 0 or less, or one past the last key, gives
	 * null.
	 */
	public String getFieldNameByIndex(int index){
		try {
			
			if(httpResult.size()>0) {
				
				JSONArray value = httpResult.getJSONArray(tableKey);
				JSONObject item = value.getJSONObject(0);
				
				int i = 1;
				for (Iterator<String> it = item.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					
					if(i == index)
						return key;
					i++;
					
				}
				return null;
			}else
				return null;
			
		} catch (Exception e) {
			return null;
		}
		
		
	}
	
	/**
	 * Reads the current row, so next() must have returned true first; before that indexNum is -1,
	 * the lookup throws and null is returned. Positions follow this row's own key order.
	 */
	public String getValueByIndex(int index, int type){
		try {
			
			if(httpResult.size()>0) {
				
				JSONArray value = httpResult.getJSONArray(tableKey);
				JSONObject item = value.getJSONObject(indexNum);					
				int i = 1;
				
				for (Iterator<String> it = item.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					String fieldValue = item.getString(key);
					
					if(i == index)
						return fieldValue;
					
					i++;
					
				}
								
				return null;
			}else
				return null;
			
		} catch (Exception e) {
			return null;
		}
		
		
	}
	
	/**
	 * Opens nothing itself; it only reports whether a connect has left data in httpResult.
	 */
	public boolean open(String sql, int fetchSize){
		if(httpResult.size() > 0)
			return true;
		else
			return false;
	}
	
	public boolean close() {
		return true;
	}
	
	/**
	 * Column count from the first row's keys. Unlike the other readers it has no catch, so a
	 * missing or empty row array throws to the caller.
	 */
	public int getFieldCount(){
		if(httpResult.size() > 0) {
			JSONArray value = httpResult.getJSONArray(tableKey);
			
			JSONObject item = value.getJSONObject(0);
			
			return item.keySet().size();
		}else
			return 0;
	}
	
	/**
	 * Returns the url field of the named definition, or null for an unknown name.
	 */
	public String getConnURL(String connName) {
		try {
			var object = connObject.getJSONObject(connName);
			if(connObject == null|| object == null)
				return null;
			else
				return object.getString("url");
		}catch(Exception e) {
			return null;
		}
		
	}
	
	public boolean disConnect() {
		// Only rewinds the cursor; httpResult and tableKey are kept, so next() replays the same
		// rows.
		indexNum = -1;
		
		return true;
	}
	
	 public static void main(String[] args) {
		// 报表设计器的流程：HttpCommon <连接文件> <连接名>
		HttpCommon common = new HttpCommon();
		// Expects the connection file path in args[0] and the connection name in args[1]; prints
		// the column names, then one tab-separated line per row.
		if (!common.setConnFileName(args[0])) {
			System.out.println("Cannot read connection file " + args[0]);
			return;
		}
		String url = common.getConnURL(args[1]);
		if (url == null || !common.connect(args[1], url) || !common.open("", 0)) {
			System.out.println("Cannot connect or open " + args[1]);
			return;
		}
		System.out.println(common.getFieldNames(""));
		while (common.next()) {
			String row = "";
			// getFieldCount is evaluated on every pass, but it always reads the first row, so it
			// is the same for every row.
			for (int i = 1; i <= common.getFieldCount(); i++) {
				row += (i > 1 ? "\t" : "") + common.getValueByIndex(i, common.getFieldTypeByIndex(i));
			}
			System.out.println(row);
		}
		common.close();
		common.disConnect();
	    }
}
