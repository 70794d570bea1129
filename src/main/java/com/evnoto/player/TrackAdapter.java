/*
 * Fills ListView rows with a track title, a subtitle joining artist and album, and an
 * asynchronously loaded cover. It reads from a list the caller passes in and keeps by reference.
 * When showDelete is set, each row shows a delete button that reports its position through
 * Callback, and any track no longer in Favorites gets a disabled title. Rows are recycled through
 * convertView, so getView resets the cover, the button visibility and the title state on each
 * bind.
 */
package com.evnoto.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoto.player.api.MusicApi;
import com.evnoto.player.player.Favorites;

import java.util.List;

/** ListView 歌曲项适配器：标题/歌手 + 封面。 */
public class TrackAdapter extends BaseAdapter {
    private final Context ctx;
    private final List<MusicApi.Track> items;
    private final boolean showDelete;
    private final Callback callback;

    /** 点击删除按钮回调 */
    public interface Callback { void onDelete(int position); }

    public TrackAdapter(Context ctx, List<MusicApi.Track> items, boolean showDelete, Callback cb) {
        this.ctx = ctx; this.items = items; this.showDelete = showDelete; this.callback = cb;
    }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int i) { return items.get(i); }
    /**
     * The position doubles as the id, so ids shift when items are removed.
     */
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.item_track, parent, false);
        }
        MusicApi.Track t = items.get(pos);
        TextView title = convertView.findViewById(R.id.tvTitle);
        TextView info = convertView.findViewById(R.id.tvArtist);
        ImageView cover = convertView.findViewById(R.id.ivArt);
        ImageButton del = convertView.findViewById(R.id.btnDel);

        // An empty or null title falls back to a placeholder text.
        title.setText(t.title == null || t.title.isEmpty() ? "未知曲目" : t.title);
        String sub = t.artist != null ? t.artist : "";
        // Artist "A" with album "B" gives "A · B", a null artist with "B" gives "B", and no album
        // leaves just the artist or "".
        if (t.album != null && !t.album.isEmpty()) sub = sub.isEmpty() ? t.album : sub + " · " + t.album;
        info.setText(sub);

        // Cleared first so a recycled row never shows the previous track's cover while loading or
        // when the track has no artwork.
        cover.setImageDrawable(null);
        cover.setTag(null);
        if (t.artwork != null && !t.artwork.isEmpty()) {
            convertView.setTag(R.id.ivArt, t.artwork);
            CoverLoader.load(ctx, cover, t.artwork);
        }

        if (showDelete) {
            del.setVisibility(View.VISIBLE);
            del.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // pos is captured on each bind, so the callback reports the row's current
                    // position.
                    if (callback != null) callback.onDelete(pos);
                }
            });
        } else {
            del.setVisibility(View.GONE);
        }
        // 删除模式下不在收藏中的项置灰
        title.setEnabled(!(showDelete && !Favorites.contains(ctx, t.platform, t.id)));
        return convertView;
    }
}
