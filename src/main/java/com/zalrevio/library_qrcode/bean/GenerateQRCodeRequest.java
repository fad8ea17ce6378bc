package com.zalrevio.library_qrcode.bean;

/**
 * What generateQRCode writes: the content as a QR code image at generatePath, sized by the
 * options, with the logo at logoPath (a file or an http URL) in its middle when one is given.
 */
public class GenerateQRCodeRequest {

    private String generatePath;
    private String content;
    private Options options;

    public String getGeneratePath() {
        return generatePath;
    }

    public String getContent() {
        return content;
    }

    public Options getOptions() {
        return options == null ? new Options() : options;
    }

    public static class Options {
        private int width = 300;
        private int height = 300;
        private String logoPath;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getLogoPath() {
            return logoPath;
        }
    }
}
