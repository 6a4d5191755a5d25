package web;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Images
{
	/**
	 * @return the image in the file, or null when it can't be read
	 */
	public static BufferedImage load(String path)
	{
		try {
			return ImageIO.read(new File(path));
		}
		catch (IOException e) {
			// An IOException gives null; ImageIO.read also returns null for a format it has no
			// reader for.
			return null;
		}
	}

	/**
	 * Writes a copy of image scaled to size into the thumbs folder of dir. The longer side gets
	 * size when size_is_max_side is true, else the width.
	 */
	public static void makeThumb(BufferedImage image, String dir, String file_name, int size, boolean size_is_max_side)
	{
		File thumbs = new File(dir, "thumbs");
		// A thumbs folder that already exists is fine; the result of mkdirs is not checked.
		thumbs.mkdirs();
		// For 800×600 and size 200 the scale is 0.25 either way, giving 200×150; for 600×800 the
		// max side gives 150×200 and the width 200×267.
		double scale = (double)size / (size_is_max_side ? Math.max(image.getWidth(), image.getHeight()) : image.getWidth());
		writeJpeg(scale(image, scale), new File(thumbs, file_name).getPath());
	}

	/**
	 * @return image scaled so that its longer side is max_side
	 */
	public static BufferedImage resizeImage(BufferedImage image, int max_side)
	{
		return scale(image, (double)max_side / Math.max(image.getWidth(), image.getHeight()));
	}

	private static BufferedImage scale(BufferedImage image, double scale)
	{
		// At least one pixel on each side, so a very small scale still gives an image.
		int width = Math.max(1, (int)Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int)Math.round(image.getHeight() * scale));
		// TYPE_INT_RGB has no alpha, so transparent areas come out black.
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	public static void writeJpeg(BufferedImage image, String path)
	{
		// ImageIO's JPEG writer does not take alpha, so other types are redrawn as RGB at the same
		// size first.
		if (image.getType() != BufferedImage.TYPE_INT_RGB) {
			image = scale(image, 1);
		}
		try {
			ImageIO.write(image, "jpeg", new File(path));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
