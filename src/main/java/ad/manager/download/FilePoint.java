/*
 * Describes one download. Everything is fixed at construction except the real address, which is
 * set later, after redirects are followed; the tests read that address back from the "<name>.ru"
 * file.
 */
package ad.manager.download;

/**
 * What to download and where: the source address, the directory that holds the file and its
 * temp, record and ".ru" files, and the file's name.
 */
public class FilePoint {

    private final String mUrl;
    private final String mFilePath;
    private final String mName;

    /**
     * The address reached after redirects, set by DownloadTask when it reads the length.
     */
    private volatile String mRealResUrl;

    public FilePoint(String url, String filePath, String name) {
        this.mUrl = url;
        this.mFilePath = filePath;
        this.mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getName() {
        return mName;
    }

    public String getRealResUrl() {
        return mRealResUrl;
    }

    public void setRealResUrl(String realResUrl) {
        this.mRealResUrl = realResUrl;
    }
}
