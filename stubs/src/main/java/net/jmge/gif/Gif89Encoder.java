// Stand-in for net.jmge.gif.Gif89Encoder, an animated GIF encoder that no registry serves: written
// from BasePulseGauge's calls, it encodes through ImageIO's GIF writer. Named in the README.
package net.jmge.gif;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Collects frames and writes them as one animated GIF.
 */
public class Gif89Encoder
{
    private static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";

    private final List<BufferedImage> frames = new ArrayList<BufferedImage>();
    private int loopCount = -1;

    /**
     * The image must be loaded (its size known).
     */
    public void addFrame(Image image) throws IOException
    {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if (width <= 0 || height <= 0)
        {
            throw new IOException("The frame's image is not loaded");
        }
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        frames.add(frame);
    }

    /**
     * How often the animation repeats: 0 for ever. Unset, it plays once.
     */
    public void setLoopCount(int loopCount)
    {
        this.loopCount = loopCount;
    }

    /**
     * Writes the frames added so far; the stream stays open.
     */
    public void encode(OutputStream out) throws IOException
    {
        if (frames.isEmpty())
        {
            throw new IOException("No frames to encode");
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try
        {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.size(); i++)
            {
                BufferedImage frame = frames.get(i);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                if (i == 0 && loopCount >= 0)
                {
                    IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(METADATA_FORMAT);
                    IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, (byte) (loopCount & 0xff), (byte) ((loopCount >> 8) & 0xff)});
                    extensions.appendChild(loop);
                    root.appendChild(extensions);
                    metadata.setFromTree(METADATA_FORMAT, root);
                }
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        finally
        {
            writer.dispose();
            ios.flush();
            ios.close();
        }
    }
}
