/*
 * Downloads a URL into a local file with resumable transfer. Bytes go first to a sibling temp
 * file. If that file already holds data, a Range request asks only for the rest. A 200 or 206
 * answer is written after the existing bytes, or over them for 200, before the temp file is
 * renamed to the target. Any exception deletes the temp file and makes the method return false.
 * Streams and the connection are closed in every case.
 */
package com.example.modulex5.image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 与服务器的http连接公用类
 * 
 */
public class HttpClient {
	// 数据字段名
	private static final String dataName = "data";
	// 状态名字段
	private static final String statusName = "status";
	// 编码格式
	private static final String ENCODING = "utf-8";
	// 连接超时
	private static final int connectionTimeOut = 15000;
	// 读取超时
	private static final int SoTimeout = 20000;

	protected static boolean fetchFile(final File file, final String url) {
		InputStream is = null;
		RandomAccessFile fos = null;
		HttpURLConnection httpURLConnection = null;
		File tempF = null;
		boolean loadFlag = true;
		try {
			// 下载用的临时文件
			tempF = new File(file.getPath() + "MT");
			if (!tempF.exists()) {
				tempF.createNewFile();
			}
			// 指定网络文件URL
			URL loadUrl = new URL(url);
			// 设置打开网络url的连接
			httpURLConnection = (HttpURLConnection) loadUrl.openConnection();
			httpURLConnection.setConnectTimeout(connectionTimeOut);
			// 读取数据超时的限制
			httpURLConnection.setReadTimeout(SoTimeout);
			// 准备接收任何媒体
			httpURLConnection.setRequestProperty("accept", "*/*");
			// 说明网络连接属性为保持连接
			httpURLConnection.setRequestProperty("connection", "Keep-Alive");
			// 不使用压缩编码
			httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
			// 指定请求用户代理（即客户端代理）的版本和类型
			httpURLConnection
					.setRequestProperty("user-agent",
							"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			httpURLConnection.setRequestProperty("URIEncoding", ENCODING);

			// 设置断点传输（文件已有部分）
			float curLength = 0;
			// With 500 bytes already saved, this sends Range: bytes=500- and sets curLength to
			// 500, so contentLength becomes the server-reported length plus 500.
			if (tempF.exists() && tempF.length() > 0) {
				httpURLConnection.setRequestProperty("User-Agent", "Net");
				httpURLConnection.setRequestProperty("Range", "bytes="
						+ tempF.length() + "-");
				curLength = tempF.length();
			}

			// 设置请求GET方法
			httpURLConnection.setRequestMethod("GET");
			// GET请求，但此时不出现结果
			httpURLConnection.connect();
			// 获取GET后网络返回的输入流
			is = httpURLConnection.getInputStream();
			// 获取文件的大小
			float contentLength = httpURLConnection.getContentLength() + curLength;

			// 建立一个可存取字节的文件（RandomAccessFile）
			fos = new RandomAccessFile(tempF.getPath(), "rw");
			// A 200 answer carries the whole file, so the partial bytes are dropped first.
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fos.setLength(0);
			}
			// 跳到已有长度处准备进行续传
			fos.seek(tempF.length());
			// 续传时为206 HTTP_PARTIAL
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK
					|| httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

				// An unknown length (-1, as with a chunked answer) is read to the end of the stream.
				if (contentLength != curLength && is != null) {// 有内容时写入文件
					byte[] buffer = new byte[1024];
					int readLength = 0;
					// Reads until the end of the stream in 1 KB chunks, writing from the seek
					// position onward.
					while ((readLength = is.read(buffer)) != -1) {
						fos.write(buffer, 0, readLength);
					}
				}
				// Runs only for a 200 or 206 answer.
				BaseGlobal.fileReName(tempF, file);
			}
		} catch (Exception e) {
			loadFlag = false;
			e.printStackTrace();
			// Removing the partial temp file means the next attempt starts from byte zero instead
			// of resuming.
			if (tempF != null && tempF.exists()) {
				tempF.delete();
			}
		} finally {
			// Close errors are only printed and do not change the returned flag.
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return loadFlag;
	}
}
