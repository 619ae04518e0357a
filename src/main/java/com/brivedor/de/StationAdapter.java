/*
 * Binds a list of stations to rows that each have a title, a favorite toggle and a play button,
 * optionally in reverse order. Tapping play or the title marks that station as selected and
 * rebinds all rows. The selected row's bind then asks RadioFragment to play it, once, guarded by
 * shouldPlay. Favorite state is read from the app database on each bind and written to it on each
 * tap.
 */
package com.brivedor.de;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivedor.de.radio.RadioFragment;

import java.util.Collections;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Index into songs, not adapter position, of the selected station; -1 means none is selected.
     */
    private int selectedPosition = -1;
    /**
     * Set when a selection should start playback. It is cleared after the selected row's bind
     * calls playStation, so later rebinds only highlight that row.
     */
    private boolean shouldPlay = false;
    private int lastAnimatedPosition = -1;
    private boolean reversed = false;
    /**
     * Overwritten by each bind with the station that row shows.
     */
    StationItem currentSong;
    public List<StationItem> songs = Collections.emptyList();

    public StationAdapter(Context context, List<StationItem> songs, boolean reversed) {
        inflater = LayoutInflater.from(context);
        this.songs = songs;
        this.reversed = reversed;
    }

    /**
     * Scales a row up from its center over 300 ms, but only when its position is beyond every
     * position animated so far. Scrolling back or rebinding after notifyDataSetChanged therefore
     * does not animate rows at or below that mark.
     */
    private void animateItem(View viewToAnimate, int position) {
        if (position > lastAnimatedPosition) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(300);
            viewToAnimate.startAnimation(scaleAnimation);
            lastAnimatedPosition = position;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Also sets shouldPlay, so the next bind of that station's row starts playback. The caller
     * must trigger a rebind for that to happen, and position is an index into songs.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        shouldPlay = true;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder) holder;
        // With reversed set, position 0 shows the last station: for 5 items, position 0 maps to
        // index 4 and position 4 maps to index 0. Selection, playback and favorites all use this
        // index.
        final int index = reversed ? getItemCount() - position - 1 : position;
        currentSong = songs.get(index);
        playlistViewHolder.titleView.setText(songs.get(index).name);

        if (MainActivity.database.getMusicDao().exists(currentSong.id) == 1 ) {
            playlistViewHolder.favoriteButton.setBackgroundResource(R.drawable.ic_fav3);
        } else {
            playlistViewHolder.favoriteButton.setBackgroundResource(R.drawable.ic_unfav);
        }



        playlistViewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh row copy with downloaded false, keyed by id, for the database
                // insert or delete.
                StationItem p = new StationItem();
                p.id = songs.get(index).id;
                p.name = songs.get(index).name;
                p.url = songs.get(index).url;
                p.downloaded = false;

                // Checks the database again at tap time rather than relying on the icon, then
                // toggles. It either deletes the row and shows the unfavorite icon, or inserts it
                // and shows the favorite icon, each with a message.
                if (MainActivity.database.getMusicDao().exists(songs.get(index).id) == 1 ) {
                    playlistViewHolder.favoriteButton.setBackgroundResource(R.drawable.ic_unfav);
                    MainActivity.database.getMusicDao().delete(p);

                    MainActivity.getInstance().showMessage("تم مسح من المفضلة" , 0xf7ffffff , 0xA4FF0707);
                } else {
                    playlistViewHolder.favoriteButton.setBackgroundResource(R.drawable.ic_fav3);
                    MainActivity.database.getMusicDao().insert(p);
                    MainActivity.getInstance().showMessage("تم الاضافة الي المفضلة" , 0xf7ffffff , 0xB52869D1);
                }
            }
        });

        playlistViewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldPlay = true;
                selectedPosition = index;
                // A full rebind is needed so the previously selected row loses its highlight and
                // the new one binds while shouldPlay is set.
                StationAdapter.this.notifyDataSetChanged();
            }
        });

        playlistViewHolder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldPlay = true;
                selectedPosition = index;
                StationAdapter.this.notifyDataSetChanged();
            }
        });

        // Playback is requested from RadioFragment during binding. shouldPlay is reset right
        // after, so rebinding the selected row does not restart it.
        if (selectedPosition == index) {
            playlistViewHolder.container.setSelected(true);
            playlistViewHolder.playButton.setBackgroundResource(R.drawable.ic_playt);
            if (shouldPlay) {
                RadioFragment.getInstance().playStation(index, songs.get(index).url, songs.get(index).name);
                shouldPlay = false;
            }
            songs.get(index).downloaded = false;
        } else {
            playlistViewHolder.container.setSelected(false);
            playlistViewHolder.playButton.setBackgroundResource(R.drawable.ic_playi);
        }
        animateItem(holder.itemView, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageButton favoriteButton, playButton;
        TextView titleView;
        LinearLayout container;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            favoriteButton = itemView.findViewById(R.id.icdown);
            playButton = itemView.findViewById(R.id.icSong1);
            titleView = itemView.findViewById(R.id.titleSong1);
            container = itemView.findViewById(R.id.LLSong1);
        }
    }
}
