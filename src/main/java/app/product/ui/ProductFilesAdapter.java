/*
 * Lists a product's files in a RecyclerView. Each row has a download button whose mode and status
 * text follow the shared DownloadController's download for the file's URL. The constructor starts
 * a Timer whose RefreshTask first fires after one second and then fires every second. Each tick
 * posts refreshTask to the handler, and refreshTask calls updateState on every holder the adapter
 * has created; onCreateViewHolder and refreshTask both lock the holders list. Button clicks come
 * back to the adapter, which reads the file from the button's tag and forwards start, pause and
 * cancel to the FileActionListener, while a tap on a row reports onFileClicked.
 */
package app.product.ui;

import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.abdularis.buttonprogress.DownloadButtonProgress;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import app.util.ui.AppHelper;
import app.util.ui.download.DownloadController;
import app.util.ui.market.models.ProductFile;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;

public class ProductFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DownloadButtonProgress.OnClickListener {
    /**
     * Rows map one to one onto this list; a null list gives zero rows.
     */
    public List<ProductFile> files;

    // refreshes the download state of the rows every second
    public Timer timer;
    /**
     * Built on the thread that constructs the adapter, so refreshTask runs on that thread's looper
     * rather than on the Timer's background thread.
     */
    public Handler handler = new Handler();

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            synchronized (holders) {
                for (ProductFileHolder h : holders) {
                    h.updateState();
                }
            }
        }
    };

    public FileActionListener callback;
    /**
     * Every holder made by onCreateViewHolder, in creation order; both the refresh loop and row
     * creation lock on this list because they run at different times.
     */
    public List<ProductFileHolder> holders;

    public ProductFilesAdapter(List<ProductFile> files, FileActionListener callback) {
        this.files = files;
        this.callback = callback;
        holders = new ArrayList<>();
        timer = new Timer();
        // The Timer runs RefreshTask on its own thread, first after 1000 ms and then every 1000
        // ms.
        timer.schedule(new RefreshTask(this), 1000, 1000);
    }

    @Override
    public ProductFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(getLayoutId(), parent, false);
        ProductFileHolder h = createHolder(view);
        // The holder joins the refresh list before bind runs, and the lock keeps this add from
        // overlapping the refresh loop.
        synchronized (holders) {
            holders.add(h);
        }
        return h;
    }

    /**
     * Public and overridable; any layout returned must contain the view IDs that ProductFileHolder
     * looks up.
     */
    public int getLayoutId() {
        return R.layout.product_files_row;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // set data to display in the RecyclerView
        ((ProductFileHolder) holder).bind(files.get(position), position);
    }

    /**
     * The adapter passes itself as the download listener, so button callbacks reach the three
     * on...ButtonClick methods below.
     */
    public ProductFileHolder createHolder(View view) {
        return new ProductFileHolder(view, callback, this);
    }

    @Override
    public void onIdleButtonClick(View view) {
        // The spinner shows at once; the next refresh tick, within about a second, resets the
        // button from the real download state.
        callback.onStartDownload((ProductFile) view.getTag());
        ((DownloadButtonProgress)view).setIndeterminate();
    }

    @Override
    public void onCancelButtonClick(View view) {
        // Pauses through the listener and shows the idle button right away, before the next
        // refresh reads the download state.
        callback.onPauseDownload((ProductFile) view.getTag());
        ((DownloadButtonProgress)view).setIdle();
    }

    @Override
    public void onFinishButtonClick(View view) {
        // A click on the finished button is reported as a cancel.
        callback.onCancelDownload((ProductFile) view.getTag());
    }

    @Override
    public int getItemCount() {
        return files != null?files.size():0;
    }

    /**
     * Receives row taps and the three download actions, each with the ProductFile of the row
     * concerned.
     */
    public interface FileActionListener {
        void onFileClicked(ProductFile file);
        void onStartDownload(ProductFile file);
        void onPauseDownload(ProductFile file);
        void onCancelDownload(ProductFile file);
    }

    /**
     * Holds a row's views and its bound file; bind fills the fixed text once, and updateState is
     * rerun on every refresh tick.
     */
    public static class ProductFileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ProductFile file;
        public TextView titleView;
        public TextView sizeView;
        public ImageView bitrateView;
        public DownloadButtonProgress downloadButton;
        public TextView stateView;
        public FileActionListener listener;

        public ProductFileHolder(View view, FileActionListener callback, DownloadButtonProgress.OnClickListener downloadListener) {
            super(view);
            listener = callback;
            downloadButton = view.findViewById(R.id.file_download_btn);
            titleView = view.findViewById(R.id.file_title);
            stateView = view.findViewById(R.id.file_download_progress_state);
            bitrateView = view.findViewById(R.id.product_file_bitrate);
            sizeView = view.findViewById(R.id.product_file_size);
            view.setOnClickListener(this);
            // addOnClickListener skips a listener already in the button's list.
            downloadButton.addOnClickListener(downloadListener);
        }

        public void bind(ProductFile file, int position) {
            this.file = file;

            // MP3 files get the audio icon; other files use the icon at index quality, so quality
            // must lie within QUALITY_ICONS.
            bitrateView.setImageResource(file.url.endsWith("mp3")?
                    R.drawable.audio_track:
                    ProductFile.QUALITY_ICONS[file.quality]);
            // An empty title falls back to the title stored for the file's quality.
            if (file.title.length() > 0) {
                titleView.setText(file.title);
            } else {
                titleView.setText(ProductFile.QUALITY_TITLES[file.quality]);
            }
            // The size shows only for quality above 0; quality 0 gets empty text.
            sizeView.setText(file.quality > 0?file.size:"");

            updateState();
        }

        public void updateState() {
            if (file == null) {
                // a holder is always bound before it gets refreshed
                throw new NullPointerException();
            }
            String state = null;
            // Both views are made visible on each call, before the download state picks the text.
            downloadButton.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.VISIBLE);
            // The three click callbacks read the file back from this tag.
            downloadButton.setTag(file);
            DownloadController controller = App.getDownloadController();
            // Called before downloadManager.downloads is read.
            controller.ensureInitialized();
            // Downloads are looked up by the file's URL, so rows with the same URL show the same
            // download.
            Download download = controller.downloadManager.downloads.get(file.url);
            if (download == null) {
                downloadButton.setIdle();
                state = itemView.getContext()
                        .getString(R.string.download_state_not_found);
            } else {
                // Each state code sets the button mode and the text: codes 0, 5 and 7 show
                // waiting, 1 and 4 show stopped, 2 shows progress and 3 shows finished. Any other
                // code leaves state null and the button unchanged.
                switch (download.state) {
                    case 0: {
                        downloadButton.setIndeterminate();
                        state = itemView.getContext()
                                .getString(R.string.download_state_waiting);
                        break;
                    } case 1: {
                        downloadButton.setIdle();
                        state = itemView.getContext()
                                .getString(R.string.download_state_stopped);
                        break;
                    } case 2: {
                        downloadButton.setDeterminate();
                        // The percentage is rounded to a whole number, so 42.6 becomes 43.
                        downloadButton.setCurrentProgress(
                                Math.round(download.getPercentDownloaded()));

                        String progress = Formatter.formatFileSize(
                                itemView.getContext(),
                                download.getBytesDownloaded());
                        String total;
                        // With an unknown content length the text holds only the downloaded size;
                        // otherwise it is, for example, "12 MB" followed by the preposition string
                        // and the short total size.
                        if (download.contentLength == C.LENGTH_UNSET) {
                            total = "";
                        } else {
                            total = itemView.getContext()
                                    .getString(R.string.download_state_preposition) +
                                    Formatter.formatShortFileSize(
                                            itemView.getContext(),
                                            download.contentLength);
                        }
                        state = progress + total;
                        break;
                    } case 3: {
                        downloadButton.setFinish();
                        state = itemView.getContext()
                                .getString(R.string.download_state_finished);
                        break;
                    } case 4: {
                        downloadButton.setIdle();
                        state = itemView.getContext()
                                .getString(R.string.download_state_stopped);
                        break;
                    } case 5: case 7: {
                        downloadButton.setIndeterminate();
                        state = itemView.getContext()
                                .getString(R.string.download_state_waiting);
                        break;
                    }
                }
            }

            AppHelper.setTextOrHide(stateView, state);
        }

        @Override
        public void onClick(View view) {
            // Reports the file most recently bound to this row.
            listener.onFileClicked(file);
        }
    }
}
