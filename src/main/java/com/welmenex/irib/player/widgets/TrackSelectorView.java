/*
 * trackSelector and rendererIndex must be set before updateViews; with no selector or no mapped
 * track info, the view is simply emptied. Each rebuild reads the override in force for that
 * renderer's track groups. It adds an "auto" row, checked when there is no override, then one
 * single-choice row per track in every group. A row click writes new selector parameters and
 * rebuilds, so the check marks reflect the parameters just applied.
 */
package com.welmenex.irib.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.welmenex.filmaa.Firouzeh.R;

import app.player.track.TrackNameFormatter;

/**
 * Lists the tracks of one renderer (rendererIndex) with an "auto" row first. Picking a track
 * applies it as a selection override; "auto" clears the override.
 */
public class TrackSelectorView extends LinearLayout {
    public DefaultTrackSelector trackSelector;
    public int rendererIndex;
    /**
     * This is the override found by the last updateViews; null means the renderer is on automatic
     * selection.
     */
    public DefaultTrackSelector.SelectionOverride override;
    private final TrackNameFormatter trackNameFormatter;

    public TrackSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        trackNameFormatter = new TrackNameFormatter(getResources());
    }

    /** Rebuilds the rows from the current tracks, checking the row of the override in force. */
    public void updateViews() {
        // Rows are removed first so a rebuild does not append below the old ones, and so nothing
        // stale remains when track info is missing.
        removeAllViews();
        MappingTrackSelector.MappedTrackInfo trackInfo =
                trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) return;
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        override = trackSelector.getParameters().getSelectionOverride(rendererIndex, trackGroups);
        addRow(getContext().getString(R.string.exo_track_selection_auto), override == null, trackGroups, null);
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                // A row is checked only when the override's group matches and includes this track;
                // an override for group 1, track 0 checks just that one row.
                addRow(trackNameFormatter.getTrackName(group.getFormat(trackIndex)),
                        override != null && override.groupIndex == groupIndex && override.containsTrack(trackIndex),
                        trackGroups, new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex));
            }
        }
    }

    private void addRow(CharSequence label, boolean checked, TrackGroupArray trackGroups,
                        DefaultTrackSelector.SelectionOverride rowOverride) {
        CheckedTextView row = (CheckedTextView) LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, this, false);
        row.setText(label);
        row.setChecked(checked);
        row.setOnClickListener(v -> {
            // Building on the current parameters keeps every other setting and the other
            // renderers' overrides as they are.
            DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
            // Clearing drops every override for this renderer, which returns it to automatic
            // selection.
            if (rowOverride == null) builder.clearSelectionOverrides(rendererIndex);
            else builder.setSelectionOverride(rendererIndex, trackGroups, rowOverride);
            trackSelector.setParameters(builder);
            // The rebuild moves the check mark to the clicked row.
            updateViews();
        });
        addView(row);
    }
}
