/*
 * Writes text and stack traces to files named by the current second with a ".stack" suffix, in a
 * folder named after the app package under external storage, and reads image metadata from the
 * MediaStore into ImageInfo objects. The three image readers build the same projection: display
 * name, data path, MIME type, date taken, date added, date modified and size, plus width and
 * height from Jelly Bean on. Their column indexes 0 to 8 depend on that order. Below Jelly Bean,
 * width and height come from decoding only the bounds of the file at the data path. The string
 * helpers split names at the last dot or slash.
 */
package so.partner.lib.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileUtils {
	/**
	 * The timestamp has one-second resolution, so two calls in the same second share a file name,
	 * and the second write truncates and replaces the first. Failures are logged and not rethrown.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void writeMessageToFile(Context context, String message) {
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(System.currentTimeMillis());
		File dirFile = new File(Environment.getExternalStorageDirectory() + "/"
				+ context.getPackageName() + "/");
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File file = new File(dirFile, timeStamp + ".stack");
		FileOutputStream fos = null;
		try {
			// An empty message creates no file and opens no stream.
			if (message.length() > 0) {
				// The boolean result is ignored; the FileOutputStream below creates the file
				// anyway if it is missing.
				file.createNewFile();
				fos = new FileOutputStream(file);
				// getBytes() encodes with the platform default charset.
				fos.write(message.getBytes());
				fos.flush();
			}
		} catch (IOException e) {
			Log.e(FileUtils.class.getSimpleName(), "Unable to write to file", e);
		} finally {
			// fos is still null here when the message was empty or the stream could not be opened.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(FileUtils.class.getSimpleName(), "Unable to close file", e);
				}
			}
		}
	}
	
	/**
	 * Unlike the String overload, a failure to open the file is rethrown as RuntimeException
	 * instead of logged. Java picks this overload over the Throwable one for any argument whose
	 * static type is Exception.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void writeMessageToFile(Context context, Exception ex) {
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(System.currentTimeMillis());
		PrintStream ps = null;
		try {
			File dirFile = new File(Environment.getExternalStorageDirectory() + "/"
					+ context.getPackageName() + "/");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(dirFile, timeStamp + ".stack");
			// The PrintStream(File) constructor throws FileNotFoundException, an IOException,
			// which the catch below turns into a RuntimeException.
			ps = new PrintStream(file);
			ex.printStackTrace(ps);
		} catch (IOException e) {
			throw new RuntimeException("could not write Exception to file", e);
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public static void writeMessageToFile(Context context, Throwable th) {
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(System.currentTimeMillis());
		PrintStream ps = null;
		try {
			File dirFile = new File(Environment.getExternalStorageDirectory() + "/"
					+ context.getPackageName() + "/");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(dirFile, timeStamp + ".stack");
			ps = new PrintStream(file);
			th.printStackTrace(ps);
		} catch (IOException e) {
			throw new RuntimeException("could not write Exception to file", e);
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Returns the DATA column of the first row only, or null when the resolver returns no cursor
	 * or no rows.
	 */
	public static String getPathFromUri(Context context, Uri fileUri) {
		String filePath = null;

		Cursor c = context.getContentResolver().query(fileUri, null, null,
				null, null);
		if (c != null) {
			if (c.moveToNext()) {
				filePath = c.getString(c
						.getColumnIndex(MediaStore.MediaColumns.DATA));
			}

			c.close();
		}

		return filePath;
	}
	
	public static boolean isImage(File file) {
		// Only the last path segment is tested, so a directory whose name ends in ".png" also
		// counts.
		return isImage(file.getName());
	}
	
	/**
	 * The check ignores case because getExtension lowercases, so "Photo.JPG" gives "jpg" and
	 * returns true.
	 */
	public static boolean isImage(String fileName) {
		String extension = getExtension(fileName);
		
		if("jpg".equals(extension) ||"jpeg".equals(extension) ||"gif".equals(extension) ||"bmp".equals(extension) ||"png".equals(extension)) {
			return true;
		} 
		
		return false;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getExtension(String fileName) {
		// lastIndexOf gives -1 when there is no dot, so the substring starts at 0 and the whole
		// lowercased name comes back: "a.tar.GZ" gives "gz", and "png" gives "png".
		return fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
	}
	
	public static String getFileName(String filePath) {
		// "/sdcard/DCIM/a.jpg" gives "a.jpg"; a string with no slash is returned whole.
		return filePath.substring(filePath.lastIndexOf("/")+1);
	}
	
	@SuppressLint("InlinedApi")
	public static ArrayList<ImageInfo> getAllImages(Context context) {
		ArrayList<ImageInfo> result = new ArrayList<ImageInfo>();
		
		String[] projection;
		// The WIDTH and HEIGHT columns are only requested from Jelly Bean on, so indexes 7 and 8
		// exist only in that branch.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			projection = new String[] {Media.DISPLAY_NAME, 
					Media.DATA,  
					Media.MIME_TYPE, Media.DATE_TAKEN, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.SIZE};
		} else {
			projection = new String[] {Media.DISPLAY_NAME, 
					Media.DATA, 
					Media.MIME_TYPE, Media.DATE_TAKEN, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.SIZE, Media.WIDTH, Media.HEIGHT};
		}
		
		// There is no selection, so every external image is returned, newest date taken first.
		Cursor imageCursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, null, null, Media.DATE_TAKEN + " DESC");
		
		if(imageCursor != null) {
			while(imageCursor.moveToNext()) {
				int width;
				int height;
				
				// Index 1 is Media.DATA, the file path that the pre-Jelly Bean branch decodes.
				String imagePath = imageCursor.getString(1);
				
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					// No width/height columns here, so read the bounds from the file itself
					Options opts = new Options();
					opts.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
					// and allocates no pixels.
					BitmapFactory.decodeFile(imagePath, opts);
					width = opts.outWidth;
					height = opts.outHeight;
				} else {
					width = imageCursor.getInt(7);
					height = imageCursor.getInt(8);
				}
				
				// Indexes 0 to 6 map to name, path, MIME type, date taken, date added, date
				// modified and size, the same order as the ImageInfo constructor parameters.
				ImageInfo imageInfo = new ImageInfo(imageCursor.getString(0), imagePath, imageCursor.getString(2), imageCursor.getLong(3), 
						imageCursor.getLong(4), imageCursor.getLong(5), imageCursor.getLong(6), width, height);
				
				result.add(imageInfo);
			}
			
			imageCursor.close();
		} 
		
		return result;
	}
	
	@SuppressLint("InlinedApi")
	public static ImageInfo getImageInfo(Context context, String imagePath) {
		ImageInfo result = null;
		
		String[] projection;
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			projection = new String[] {Media.DISPLAY_NAME, 
					Media.DATA,  
					Media.MIME_TYPE, Media.DATE_TAKEN, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.SIZE};
		} else {
			projection = new String[] {Media.DISPLAY_NAME, 
					Media.DATA, 
					Media.MIME_TYPE, Media.DATE_TAKEN, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.SIZE, Media.WIDTH, Media.HEIGHT};
		}
		
		// This matches rows whose DATA equals the given path exactly, and only the first row is
		// used. String.valueOf turns a null path into the literal "null".
		Cursor imageCursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, Media.DATA + "=?", new String[] {String.valueOf(imagePath)}, Media.DATE_TAKEN + " DESC");
		
		if(imageCursor != null) {
			if(imageCursor.moveToNext()) {
				int width;
				int height;
				
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					// No width/height columns here, so read the bounds from the file itself
					Options opts = new Options();
					opts.inJustDecodeBounds = true;
					// The caller's path is decoded here. It equals the row's DATA value because
					// the selection matched on it.
					BitmapFactory.decodeFile(imagePath, opts);
					width = opts.outWidth;
					height = opts.outHeight;
				} else {
					width = imageCursor.getInt(7);
					height = imageCursor.getInt(8);
				}
				
				result = new ImageInfo(imageCursor.getString(0), imageCursor.getString(1), imageCursor.getString(2), imageCursor.getLong(3), 
						imageCursor.getLong(4), imageCursor.getLong(5), imageCursor.getLong(6), width, height);
			}
			
			imageCursor.close();
		}
		
		return result;
	}
	
	@SuppressLint("InlinedApi")
	public static ImageInfo getImageInfo(Context context, Uri localImageUri) {
		ImageInfo result = null;
		
		String[] projection;
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			projection = new String[] {Media.DISPLAY_NAME, 
					Media.DATA,  
					Media.MIME_TYPE, Media.DATE_TAKEN, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.SIZE};
		} else {
			projection = new String[] {Media.DISPLAY_NAME, 
					Media.DATA, 
					Media.MIME_TYPE, Media.DATE_TAKEN, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.SIZE, Media.WIDTH, Media.HEIGHT};
		}
		
		// This queries the given URI directly with no selection or sort order, and reads the first
		// row only.
		Cursor imageCursor = context.getContentResolver().query(localImageUri, projection, null, null, null);
		
		if(imageCursor != null) {
			if(imageCursor.moveToNext()) {
				int width;
				int height;
				
				// The path comes from the row, so the pre-Jelly Bean branch decodes the file the
				// URI points to.
				String imagePath = imageCursor.getString(1);
				
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					// No width/height columns here, so read the bounds from the file itself
					Options opts = new Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagePath, opts);
					width = opts.outWidth;
					height = opts.outHeight;
				} else {
					width = imageCursor.getInt(7);
					height = imageCursor.getInt(8);
				}
				
				result = new ImageInfo(imageCursor.getString(0), imagePath, imageCursor.getString(2), imageCursor.getLong(3), 
						imageCursor.getLong(4), imageCursor.getLong(5), imageCursor.getLong(6), width, height);
			}
			
			imageCursor.close();
		}
		
		return result;
	}
	
	/**
	 * A mutable, serializable holder for one MediaStore image row. Every field can be replaced
	 * through its setter after construction.
	 */
	public static class ImageInfo implements Serializable {
		private static final long serialVersionUID = 0L;
		
		private String name;
		private String path;
		private String mimeType;
		/**
		 * Holds the DATE_TAKEN column value read at index 3.
		 */
		private long dateToken;
		private long dateAdded;
		private long dateModified;
		private long size;
		private int width;
		private int height;
		
		/**
		 * Parameters follow projection indexes 0 to 6, then width and height, which come from
		 * cursor indexes 7 and 8 or from the decoded bounds.
		 */
		public ImageInfo(String name, String path, String mimeType,
				long dateToken, long dateAdded, long dateModified, long size, int width, int height) {
			super();
			this.name = name;
			this.path = path;
			this.mimeType = mimeType;
			this.dateToken = dateToken;
			this.dateAdded = dateAdded;
			this.dateModified = dateModified;
			this.size = size;
			this.width = width;
			this.height = height;
		}
		public String getName() {
			return name;
		}
		public String getPath() {
			return path;
		}
		public String getMimeType() {
			return mimeType;
		}
		public long getDateToken() {
			return dateToken;
		}
		public long getDateAdded() {
			return dateAdded;
		}
		public long getDateModified() {
			return dateModified;
		}
		public long getSize() {
			return size;
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
		
		public void setDateToken(long dateToken) {
			this.dateToken = dateToken;
		}
		
		public void setDateAdded(long dateAdded) {
			this.dateAdded = dateAdded;
		}
		
		public void setDateModified(long dateModified) {
			this.dateModified = dateModified;
		}
		
		public void setSize(long size) {
			this.size = size;
		}
		
		public void setWidth(int width) {
			this.width = width;
		}
		
		public void setHeight(int height) {
			this.height = height;
		}
	}
}
