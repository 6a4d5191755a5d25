/*
 * Stores uploaded pictures for one column in a directory, optionally shrinking them, making a
 * thumbnail under a "thumbs" subdirectory and recording width and height when the table has a
 * width column. handleFile does the image work after the superclass has saved the upload.
 * afterInsert then renames the picture and its thumb to the new row id and updates the row.
 * beforeDelete removes the files unless another row still names them. writeValue renders a link
 * around the picture, opening it directly or in a sized popup window.
 */
package db.column;

import db.DBConnection;
import db.FileManager;
import db.NameValuePairs;
import db.Request;
import db.View;
import db.ViewDef;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

import web.FilePathStringBuilder;
import web.HTMLWriter;
import web.Images;

public class PictureColumn extends FileColumn {
	private int m_max_side = 0; // 0 means no resize
	/**
	 * Passed to Images.makeThumb to decide whether the thumb size bounds the longest side or the
	 * shortest; set through setSizeIsMaxSide.
	 */
	private boolean m_size_is_max_side = true;
	/**
	 * A popup height of zero makes writeValue emit a plain link instead of the popup script.
	 */
	protected int m_popup_height;
	protected int m_popup_width;
	private int m_thumb_size = 0; // 0 means no thumb

	public PictureColumn(String name, ViewDef view_def, String directory,
			int thumb_size, int max_side) {
		super(name, view_def, directory);
		m_thumb_size = thumb_size;
		m_max_side = max_side;
		// Editing is switched off for every picture column at construction.
		setAllowEditing(false);
	}

	/**
	 * Runs only when generated file names are on. The new name is the row id followed by whatever
	 * extension() gives for the old name, so row 42 with an uploaded "cat" file gets "42" plus
	 * that extension. The thumb is renamed and the row updated only if renaming the main file
	 * succeeded; the thumb rename's result is ignored.
	 */
	@Override
	public void afterInsert(NameValuePairs name_value_pairs, int row_id,
			Request request) {
		// Rename the uploaded picture and its thumb after the row id
		if (m_generate_file_names) {
			String old_file_name = name_value_pairs.getString(m_name);
			if ((old_file_name != null) && (old_file_name.length() > 0)) {
				String new_file_name = row_id
						+ extension(old_file_name);
				if ((new File(FileManager.appendInside(getDirectory(request), old_file_name)
						.toString())).renameTo(new File(getDirectory(request)
						.append(new_file_name).toString()))) {
					(new File(getDirectory(request).append("thumbs")
							.append(old_file_name).toString()))
							.renameTo(new File(getDirectory(request).append(
									"thumbs").append(new_file_name).toString()));
					request.db_2.update(getTable(), m_name + "='"
							+ DBConnection.escape(new_file_name) + "'", "id=" + row_id);
				}
			}
		}
	}

	/**
	 * The id is the text after the first "=" in the where clause, so "id=17" gives "17". Every
	 * branch returns true, so deletion is never blocked here.
	 */
	public boolean beforeDelete(StringBuilder where, Request request) {
		String id = where.substring(where.indexOf("=") + 1);
		String file_name = request.db_2.lookupString(getTable(), m_name,
				"id=" + id);
		if ((file_name == null) || (file_name.length() == 0)) {
			return true;
		} else {
			// The count includes this row, so more than one means another row shares the file and
			// it must be kept.
			if (request.db_2.countRows(getTable(), m_name + "='"
					+ DBConnection.escape(file_name) + "'") > 1) {
				return true;
			} else {
				(new File(FileManager.appendInside(getDirectory(id, request), file_name)
						.toString())).delete();
				// The thumb is removed only when thumbs are generated for this column.
				if (m_thumb_size > 0) {
					(new File(getDirectory(id, request).append("thumbs").append(
							file_name).toString())).delete();
				}
				return true;
			}
		}
	}

	// Override is here so we can resize images
	@Override
	public String handleFile(FileItem file_item, View.Mode mode,
			NameValuePairs name_value_pairs, Request request) {
		// The superclass saves the upload first; any error it reports is returned unchanged and no
		// image work is done.
		String error = super.handleFile(file_item, mode, name_value_pairs,
				request);
		if (error != null)
			return error;
		String filename = name_value_pairs.getString(m_name);
		// No stored file name means nothing was uploaded, which is not an error.
		if ((filename == null) || (filename.length() == 0))
			return null;
		String pictures_dir = getDirectory(request).toString();
		FilePathStringBuilder original_file_path = new FilePathStringBuilder(
				pictures_dir);
		original_file_path.append(filename);
		// The image is loaded at most once and reused by the resize, thumb and size steps below.
		BufferedImage image = null; // We might not need to load the image
		// With resizing on, the picture is always rewritten as JPEG under its original name. With
		// a maximum of 800, a 1200x900 image is shrunk, while a 600x400 image is rewritten
		// unchanged in size.
		if (m_max_side > 0) {
			image = Images.load(original_file_path.toString());
			if (image != null) {
				int width = image.getWidth();
				int height = image.getHeight();
				if ((width > m_max_side) || (height > m_max_side)) {
					image = Images.resizeImage(image, m_max_side);
				}
				Images.writeJpeg(image, original_file_path.toString());
			}
		}
		// The thumb is made from the already resized image when resizing happened.
		if (m_thumb_size > 0) {
			if (image == null) {
				image = Images.load(original_file_path.toString());
			}
			if (image != null)
				Images.makeThumb(image, pictures_dir, filename, m_thumb_size,
						m_size_is_max_side);
		}
		// Width and height are recorded only if the table has a "width" column, and they reflect
		// the picture after resizing; if loading failed nothing is set.
		if (request.db_2.getTable(getTable()).getColumn("width") != null) {
			if (image == null) {
				image = Images.load(original_file_path.toString());
			}
			if (image != null) {
				name_value_pairs.set("width", image.getWidth());
				name_value_pairs.set("height", image.getHeight());
			}
		}
		return null;
	}

	/**
	 * Returns this so calls can be chained; the image in the popup is drawn 20 pixels narrower and
	 * 100 pixels shorter than the window.
	 */
	public PictureColumn setPopupSize(int width, int height) {
		m_popup_width = width;
		m_popup_height = height;
		return this;
	}

	/*
	 * If true (the default) then the size is the maximum size. If false then
	 * the size applies to the shortest side, and the other side can be longer.
	 * Use false if you need to be sure that the rendering will fill a
	 * rectangle of the given size.
	 */
	public PictureColumn setSizeIsMaxSide(boolean size_is_max_side) {
		m_size_is_max_side = size_is_max_side;
		return this;
	}

	@Override
	public boolean writeValue(View view, Map<String, Object> data,
			Request request) throws IOException {
		// An empty file name writes nothing and returns false.
		String file_name = view.data().getString(m_name);
		if (file_name.length() > 0) {
			String url_path = getURLPath(view, request);
			HTMLWriter writer = request.writer;
			if (m_popup_height == 0) {
				writer.aOpen(url_path + file_name);
			} else {
				// Defines a show_picture(u) script that opens a window of the popup size with the
				// image and a link to view it full size; the closing script tag is written in two
				// pieces so it does not end the enclosing script.
				writer.javascriptFunction(
						"show_picture",
						"u",
						"var w=window.open('','','width=" + m_popup_width
								+ ",height=" + m_popup_height + ",resize=yes')\n"
								+ "w.document.write('<html><body><img src=\"'+u+'\" width=\"" + (m_popup_width - 20)
								+ "\" height=\"" + (m_popup_height - 100) + "\" />')\n"
								+ "w.document.write('<br /><a href=\"#\" onclick=\"max();document.location=\\''+u+'\\';return false\">view full size image</a>')\n"
								+ "w.document.write('<script>function max(){"
								+ "if(window.screen){"
								+ "window.moveTo(0,0);"
								+ "window.outerHeight=screen.availHeight;"
								+ "window.outerWidth=screen.availWidth;"
								+ "}else\n"
								+ "window.resizeTo(screen.availWidth,screen.availHeight);"
								+ "}</scr');w.document.write('ipt></body></html>');"
								+ "w.document.close();");
				// The URL is encoded and single quotes become %27 so it survives the quoted
				// arguments inside the popup script.
				writer.aOnClickOpen("show_picture(encodeURI('" + HTMLWriter.escapeJavascriptString(url_path + file_name)
						+ "').replace(/'/g,'%27'))");
			}
			// The thumb is shown when thumbs exist, otherwise the full picture.
			if (m_thumb_size == 0) {
				writer.img(file_name, url_path);
			} else {
				writer.img(file_name, url_path + "thumbs/");
			}
			// Closes the link opened above around the image.
			writer.tagClose();
			return true;
		} else {
			return false;
		}
	}
}
