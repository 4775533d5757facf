/*
 * Feeds a RecyclerView with one row per Firmware from a list supplied at construction.
 * onCreateViewHolder inflates the firmware_row_2 layout and builds a holder that wires its two
 * buttons once. onBindViewHolder hands the item at that position to the holder's bind, which fills
 * the texts and stores the firmware on the holder. The download button passes the holder's current
 * firmware to the optional click listener, and the info button shows or hides the changelog text
 * in place.
 */
package com.selrora.minis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrora.minis.firebasemodel.Firmware;
import com.selrora.minis.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirmwareAdapter extends RecyclerView.Adapter<FirmwareAdapter.FirmwareViewHolder>{
    /**
     * Receives the Firmware whose download button was tapped; the listener may be null, in which
     * case taps are ignored.
     */
    interface OnFirmwareClickListener {
        void onFirmwareClick (Firmware firmware);
    }

    List<Firmware> firmwares;
    OnFirmwareClickListener listener;

    /**
     * Keeps the given list itself rather than a copy, so getItemCount and bindItem both read the
     * caller's list.
     */
    public FirmwareAdapter(ArrayList<Firmware> firmwares, OnFirmwareClickListener listener) {
        this.firmwares = firmwares;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return firmwares.size();
    }

    @Override
    public FirmwareViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(FirmwareViewHolder holder, int position) {
        bindItem(holder, position);
    }

    class FirmwareViewHolder extends RecyclerView.ViewHolder {
        TextView releaseDateText;
        TextView nameText;
        TextView stableText;
        ImageView downloadButton;
        ImageView infoButton;

        TextView changelogText;

        /**
         * Last firmware bound to this holder; the download listener reads it at tap time, so a
         * recycled holder reports whatever item it currently shows.
         */
        Firmware firmware;


        public FirmwareViewHolder(View itemView) {
            super(itemView);

            releaseDateText = itemView.findViewById(R.id.fw_release_date);
            nameText = itemView.findViewById(R.id.fw_name);
            stableText = itemView.findViewById(R.id.fw_stable_text);
            downloadButton = itemView.findViewById(R.id.fw_download_button);
            infoButton = itemView.findViewById(R.id.fw_info_button);
            changelogText = itemView.findViewById(R.id.fw_changelog);

            // Listeners are attached once here rather than in bind, so they read the firmware
            // field instead of capturing one particular item.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onFirmwareClick(firmware);
                }
            });

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changelogText.setVisibility(changelogText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }

        @SuppressLint("DefaultLocale")
        public void bind(Firmware firmware) {
            Context context = itemView.getContext();
            // Prefixes the localized fw_version label to the version, giving for example "label:
            // 1.2".
            nameText.setText(String.format(context.getResources().getString(R.string.fw_version) + ": %s", firmware.getVersion()) );
            releaseDateText.setText( Utils.formatDate(firmware.getRelease_date()) );

            // Lookup order: with no per-locale map, fall back to the single change_log text;
            // otherwise try the exact locale string, then the "en" entry, then the
            // fw_changelog_error string.
            Map<String, String> changelog = firmware.getChangelog();
            if (changelog == null) {
                changelogText.setText(firmware.getChange_log());

            }else {
                // Locale.toString gives language plus country, such as en_US, so a map keyed only
                // by "en" misses here and is reached through the fallback below.
                String localeKey = context.getResources().getConfiguration().locale.toString();
                String msg = changelog.get(localeKey);
                // If there are no localized record for current locale then status will be in English
                if (msg != null) {
                    changelogText.setText(msg);
                } else {
                    msg = changelog.get("en");
                    if (msg != null) {
                        changelogText.setText(msg);

                    } else {
                        changelogText.setText(R.string.fw_changelog_error);
                    }
                }

                Log.d("FU","Locale: " + localeKey);

            }


            // Stored so the download listener sends the item this holder now shows.
            this.firmware = firmware;
        }
    }

    /**
     * Always inflates firmware_row_2 whatever the viewType; attachToRoot is false because
     * RecyclerView attaches the row itself.
     */
    public FirmwareViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.firmware_row_2, parent, false);
        Log.d("VH","cre");

        return new FirmwareViewHolder(view);
    }

    /**
     * position must be within the list; List.get throws for anything out of range.
     */
    public void bindItem(FirmwareViewHolder holder, int position) {
        holder.bind(firmwares.get(position));
    }
}
