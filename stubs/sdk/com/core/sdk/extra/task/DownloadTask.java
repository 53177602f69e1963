/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.extra.task;

import android.content.Context;

import com.core.sdk.extra.task.filter.DownloadTaskFilter;
import com.core.sdk.utils.HttpUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import roboguice.util.SafeAsyncTask;

/**
 * Downloads a URL to a local file in the background (through {@link HttpUtil}, so the server setting
 * applies). The bytes go to "{localPath}.tmp", which becomes the file once complete. The filter
 * is told of the start, the progress and the end. While it runs, {@link #isExistsByUrl(String)} is
 * true for its URL.
 */
public class DownloadTask extends SafeAsyncTask<File> {

	private static final Set<String> runningUrls = Collections.synchronizedSet(new HashSet<String>());

	protected final Context context;
	protected final String url;
	protected final String localPath;
	protected final DownloadTaskFilter filter;

	public DownloadTask(Context context, String url, String localPath, DownloadTaskFilter filter) {
		this.context = context;
		this.url = url;
		this.localPath = localPath;
		this.filter = filter;
	}

	/** True while a download of this URL is queued or running. */
	public static boolean isExistsByUrl(String url) {
		return url != null && runningUrls.contains(url);
	}

	@Override
	public void execute() {
		runningUrls.add(url);
		super.execute();
	}

	@Override
	public File call() throws Exception {
		try {
			HttpResponse resp = HttpUtil.execute(new HttpGet(url));
			HttpEntity entity = resp.getEntity();
			int code = resp.getStatusLine().getStatusCode();
			if (code < 200 || code >= 300 || entity == null) {
				EntityUtils.consumeQuietly(entity);
				throw new IOException("下载失败,responseCode=" + code + ",url=" + url);
			}
			File target = new File(localPath);
			File parent = target.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				EntityUtils.consumeQuietly(entity);
				throw new IOException("cannot create folder " + parent);
			}
			File tmp = new File(localPath + ".tmp");
			long total = entity.getContentLength();
			long current = 0;
			InputStream in = entity.getContent();
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					current += n;
					if (filter != null) {
						filter.onProgress(this, current, total);
					}
				}
			} finally {
				HttpUtil.closeFileOutPutStream(out);
				in.close();
			}
			if (total >= 0 && current != total) {
				tmp.delete();
				throw new IOException("下载失败,数据不完整:" + current + "/" + total);
			}
			if (target.exists() && !target.delete()) {
				throw new IOException("cannot replace " + target);
			}
			if (!tmp.renameTo(target)) {
				throw new IOException("cannot move " + tmp + " to " + target);
			}
			return target;
		} finally {
			runningUrls.remove(url);
		}
	}

	@Override
	protected void onPreExecute() throws Exception {
		if (filter != null) {
			filter.onStart(this);
		}
	}

	@Override
	protected void onSuccess(File file) throws Exception {
		if (filter != null) {
			filter.onSuccess(this, file);
		}
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		super.onException(e);
		if (filter != null) {
			filter.onError(this, e);
		}
	}
}
