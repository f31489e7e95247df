package app.routes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miberen.mapapp.AppStorageHelper;
import com.miberen.mapapp.DatabaseProvider;
import com.miberen.mapapp.TiledMapLayer;
import com.miberen.mapapp.TiledMapLayerFactory;
import com.miberen.mapapp.TrackChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sensors.BoundingBox;

/**
 * The downloaded map blocks (cachedmaps.db): for each bulk download the layer, area, zoom range,
 * tile counts, size and status, so the block can be shown, renamed, resumed or deleted.
 */
public class CachedMapRepository implements DatabaseProvider {

    private static final String DB_NAME = "cachedmaps.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "blocks";

    private static CachedMapRepository instance;

    private final SQLiteDatabase database;
    private TrackChangeListener listener;

    private CachedMapRepository(Context ctx) {
        database = new DbHelper(ctx.getApplicationContext()).getWritableDatabase();
    }

    public static synchronized CachedMapRepository getInstance(Context ctx) {
        if (instance == null) instance = new CachedMapRepository(ctx);
        return instance;
    }

    public static CachedMapRepository getOrCreate(Context ctx) {
        return getInstance(ctx);
    }

    public static synchronized void clearInstance() {
        if (instance != null) {
            instance.database.close();
            instance = null;
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,desc TEXT,info TEXT,note TEXT,layerKey TEXT,layerId INTEGER DEFAULT -1,"
                    + "className TEXT,tcCachePath TEXT,type TEXT DEFAULT 'bbox',refId INTEGER DEFAULT -1,"
                    + "north DOUBLE,east DOUBLE,south DOUBLE,west DOUBLE,minZoom INTEGER,maxZoom INTEGER,"
                    + "scale REAL DEFAULT 1,tileCount INTEGER DEFAULT 0,loadedTiles INTEGER DEFAULT 0,"
                    + "skippedTiles INTEGER DEFAULT 0,downloadedTiles INTEGER DEFAULT 0,"
                    + "sizeBytes INTEGER DEFAULT 0,created INTEGER,updated INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** One downloaded block. */
    public static class BlockDownloadInfo implements sensors.ListItem {
        long id;
        String name, description, info, note, layerKey, className, tcCachePath, type;
        long layerId, refId, createdTime, tileCount, loadedTiles, skippedTiles, downloadedTiles, sizeBytes;
        int minZoom, maxZoom;
        float scale;
        BoundingBox bbox;

        public long getId() { return id; }
        public String getName() { return name; }
        public String label() { return name; }
        public String getDescription() { return description; }
        public String getInfo() { return info; }
        public String getNote() { return note; }
        public String getLayerKey() { return layerKey; }
        public long getLayerId() { return layerId; }
        public String getClassName() { return className; }
        public String getTcCachePath() { return tcCachePath; }
        /** "bbox", "track_min" or "route_min". */
        public String type() { return type; }
        /** The track or route a block along a path was made for. */
        public long refId() { return refId; }
        public long getCreatedTime() { return createdTime; }
        public long getTileCount() { return tileCount; }
        public long getLoadedTiles() { return loadedTiles; }
        public long getSkippedTiles() { return skippedTiles; }
        public long getDownloadedTiles() { return downloadedTiles; }
        public long getSizeBytes() { return sizeBytes; }
        public float getScale() { return scale; }
        public int getMinZoom() { return minZoom; }
        public int getMaxZoom() { return maxZoom; }
        public int minZoom() { return minZoom; }
        public int maxZoom() { return maxZoom; }
        public int minZoomLevel() { return minZoom; }
        public int maxZoomLevel() { return maxZoom; }
        public int baseZoomLevel() { return minZoom; }
        public BoundingBox getBBox() { return bbox; }
        public BoundingBox getBounds() { return bbox; }
        public BoundingBox bbox() { return bbox; }

        @Override
        public String toString() { return name; }
    }

    public void setListener(TrackChangeListener l) {
        listener = l;
    }

    private void notifyChanged(long... ids) {
        TrackChangeListener l = listener;
        if (l != null) l.onItemsChanged(TrackChangeListener.ChangeType.BLK_DOWNLOAD, ids);
    }

    private void notifyDeleted(long... ids) {
        TrackChangeListener l = listener;
        if (l != null) l.onItemsDeleted(TrackChangeListener.ChangeType.BLK_DOWNLOAD, ids);
    }

    // ------------------------------------------------------------- queries

    /** The blocks that match, newest first. */
    public ArrayList<BlockDownloadInfo> query(String selection, String[] selectionArgs) {
        ArrayList<BlockDownloadInfo> list = new ArrayList<>();
        try (Cursor c = database.query(TABLE, null, selection, selectionArgs, null, null, "created DESC, _id DESC")) {
            while (c.moveToNext()) list.add(fromCursor(c));
        }
        return list;
    }

    public ArrayList<BlockDownloadInfo> getAll() {
        return query(null, null);
    }

    public BlockDownloadInfo getBlockInfo(long id) {
        List<BlockDownloadInfo> l = query("_id=?", new String[]{Long.toString(id)});
        return l.isEmpty() ? null : l.get(0);
    }

    public BlockDownloadInfo getBlockDownloadInfo(long id) { return getBlockInfo(id); }

    public BlockDownloadInfo getCachedMap(long id) { return getBlockInfo(id); }

    public BlockDownloadInfo getBlock(long id) { return getBlockInfo(id); }

    /**
     * The other blocks of the same layer cache whose area and zoom range overlap the given block,
     * i.e. those that share tiles with it.
     */
    public long[] getIntersecting(long id) {
        BlockDownloadInfo b = getBlockInfo(id);
        if (b == null || b.bbox == null) return new long[0];
        List<BlockDownloadInfo> others = query(
                "_id<>? AND ifnull(tcCachePath,'')=? AND south<=? AND north>=? AND west<=? AND east>=? AND minZoom<=? AND maxZoom>=?",
                new String[]{Long.toString(id), b.tcCachePath == null ? "" : b.tcCachePath,
                        Double.toString(b.bbox.getNorth()), Double.toString(b.bbox.getSouth()),
                        Double.toString(b.bbox.getEast()), Double.toString(b.bbox.getWest()),
                        Integer.toString(b.maxZoom), Integer.toString(b.minZoom)});
        long[] ids = new long[others.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = others.get(i).id;
        return ids;
    }

    // ------------------------------------------------------------- changes

    public int updateBlock(long id, ContentValues values) {
        values.put("updated", System.currentTimeMillis());
        int n = database.update(TABLE, values, "_id=?", new String[]{Long.toString(id)});
        if (n > 0) notifyChanged(id);
        return n;
    }

    public boolean deleteBlock(long id) {
        boolean deleted = database.delete(TABLE, "_id=?", new String[]{Long.toString(id)}) > 0;
        if (deleted) notifyDeleted(id);
        return deleted;
    }

    /** Deletes the records of the given blocks. */
    public int delete(List<BlockDownloadInfo> blocks) {
        long[] ids = new long[blocks.size()];
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = blocks.get(i).id;
            n += database.delete(TABLE, "_id=?", new String[]{Long.toString(ids[i])});
        }
        if (n > 0) notifyDeleted(ids);
        return n;
    }

    /**
     * Records a finished download pass as a new block and returns its id.
     */
    public long startTask(Context ctx, String name, String status, TiledMapLayer layer, BoundingBox bbox,
                          int zoomMin, int zoomMax, float scale, long totalTiles, long loadedTiles,
                          long cachedTiles, long downloadedTiles, long downloadedBytes) {
        ContentValues cv = layerValues(ctx, layer);
        long now = System.currentTimeMillis();
        cv.put("name", name);
        cv.put("info", status);
        cv.put("type", "bbox");
        cv.put("north", bbox.getNorth());
        cv.put("east", bbox.getEast());
        cv.put("south", bbox.getSouth());
        cv.put("west", bbox.getWest());
        cv.put("scale", scale);
        cv.put("created", now);
        cv.put("updated", now);
        putCounts(cv, zoomMin, zoomMax, totalTiles, loadedTiles, cachedTiles, downloadedTiles, downloadedBytes);
        long id = database.insert(TABLE, null, cv);
        if (id != -1) notifyChanged(id);
        return id;
    }

    /** Stores the counts of a later pass (resume, retry) of the block. */
    public void updateTask(Context ctx, long id, String status, TiledMapLayer layer, int zoomMin, int zoomMax,
                           long totalTiles, long loadedTiles, long cachedTiles, long downloadedTiles,
                           long downloadedBytes) {
        ContentValues cv = layerValues(ctx, layer);
        cv.put("info", status);
        putCounts(cv, zoomMin, zoomMax, totalTiles, loadedTiles, cachedTiles, downloadedTiles, downloadedBytes);
        updateBlock(id, cv);
    }

    private static void putCounts(ContentValues cv, int zoomMin, int zoomMax, long totalTiles, long loadedTiles,
                                  long cachedTiles, long downloadedTiles, long downloadedBytes) {
        cv.put("minZoom", zoomMin);
        cv.put("maxZoom", zoomMax);
        cv.put("tileCount", totalTiles);
        cv.put("loadedTiles", loadedTiles);
        cv.put("skippedTiles", cachedTiles);
        cv.put("downloadedTiles", downloadedTiles);
        cv.put("sizeBytes", downloadedBytes);
    }

    private static ContentValues layerValues(Context ctx, TiledMapLayer layer) {
        ContentValues cv = new ContentValues();
        cv.put("className", layer.getClass().getName());
        cv.put("layerKey", layer.getCachePrefix());
        File cacheDir = AppStorageHelper.INSTANCE.getLayerCacheFile(ctx, layer);
        if (cacheDir != null) cv.put("tcCachePath", cacheDir.getAbsolutePath());
        return cv;
    }

    // ------------------------------------------------------------- layers

    /** The map layer the block was downloaded from. */
    public TiledMapLayer getTileInfo(Context ctx, BlockDownloadInfo info) {
        return TiledMapLayerFactory.INSTANCE.createLayer(ctx, info);
    }

    public TiledMapLayer getTiledMapLayer(Context ctx, BlockDownloadInfo info) {
        return getTileInfo(ctx, info);
    }

    public TiledMapLayer createLayer(Context ctx, BlockDownloadInfo info) {
        return getTileInfo(ctx, info);
    }

    private static BlockDownloadInfo fromCursor(Cursor c) {
        BlockDownloadInfo b = new BlockDownloadInfo();
        b.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        b.name = c.getString(c.getColumnIndexOrThrow("name"));
        b.description = c.getString(c.getColumnIndexOrThrow("desc"));
        b.info = c.getString(c.getColumnIndexOrThrow("info"));
        b.note = c.getString(c.getColumnIndexOrThrow("note"));
        b.layerKey = c.getString(c.getColumnIndexOrThrow("layerKey"));
        b.layerId = c.getLong(c.getColumnIndexOrThrow("layerId"));
        b.className = c.getString(c.getColumnIndexOrThrow("className"));
        b.tcCachePath = c.getString(c.getColumnIndexOrThrow("tcCachePath"));
        b.type = c.getString(c.getColumnIndexOrThrow("type"));
        b.refId = c.getLong(c.getColumnIndexOrThrow("refId"));
        b.minZoom = c.getInt(c.getColumnIndexOrThrow("minZoom"));
        b.maxZoom = c.getInt(c.getColumnIndexOrThrow("maxZoom"));
        b.scale = c.getFloat(c.getColumnIndexOrThrow("scale"));
        b.tileCount = c.getLong(c.getColumnIndexOrThrow("tileCount"));
        b.loadedTiles = c.getLong(c.getColumnIndexOrThrow("loadedTiles"));
        b.skippedTiles = c.getLong(c.getColumnIndexOrThrow("skippedTiles"));
        b.downloadedTiles = c.getLong(c.getColumnIndexOrThrow("downloadedTiles"));
        b.sizeBytes = c.getLong(c.getColumnIndexOrThrow("sizeBytes"));
        b.createdTime = c.getLong(c.getColumnIndexOrThrow("created"));
        int north = c.getColumnIndexOrThrow("north");
        if (!c.isNull(north)) {
            b.bbox = new BoundingBox(c.getDouble(north), c.getDouble(c.getColumnIndexOrThrow("east")),
                    c.getDouble(c.getColumnIndexOrThrow("south")), c.getDouble(c.getColumnIndexOrThrow("west")));
        }
        return b;
    }
}
