package app.fragments;

import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.StoragePermissionUtils;

import logging.Logger;

import app.base.BaseFragment;

import com.bet3.downloader.R;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists every file below the download directory, searched recursively, with the newest first.
 */
public class FilesFragment extends BaseFragment {
    FileListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_files, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_files);

        // Create a vertical layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Apply the layout manager to the view
        recyclerView.setLayoutManager(layoutManager);

        // Create the adapter for the list of files
        adapter = new FileListAdapter(getActivity());

        // Apply the adapter to the view
        recyclerView.setAdapter(adapter);

        // Add a ItemDecoration for the divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The list is also refreshed in onResume, so it is filled whether the permission arrives now or
        // later.
        StoragePermissionUtils.requestStoragePermissionWithCallback(getActivity(), new StoragePermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // Refresh the file list
                refreshFileList(getActivity());
            }

            @Override
            public void onDenied() {
                // Nothing to be done here, it'll be displayed anyway
            }
        });

        applyAmazonTitle(view);

        return view;
    }

    @Override
    public boolean onKeyPress(int keyCode) {
        if (getView() == null) {
            // We are not initialized yet
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                // Delete and menu keys act on the last focused row. selectedIndex starts at 0, so
                // the first file is used if no row has had focus yet. The key is consumed even
                // when the list is empty.
                if (adapter.getItemCount() > 0) {
                    // Confirm deletion of the file
                    deleteFile(adapter.files.get(adapter.selectedIndex));
                }

                // Consume the key event
                return true;
            default:
                return false;
        }
    }

    public void deleteFile(File file) {
        if (file == null) {
            return;
        }

        FileUtils.confirmDelete(
                file,
                getActivity(),
                new FileUtils.FileDeleteListener() {
                    @Override
                    public void onDeleteFailed() {
                        // Show toast to deletion failed
                        Toast.makeText(getActivity(), R.string.error_file_delete_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onDeleted() {
                        // Update the file dialog
                        refreshFileList(getActivity());
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.log("onResume");
        // Refresh the file list to make sure it's up to date
        refreshFileList(getActivity());
    }

    public void refreshFileList(Context context) {
        if (context == null) {
            // We are not initialized yet
            Logger.log("Skipping update, context null");
            return;
        }

        // refreshFileList is public and may run before onCreateView, so the adapter is created on demand.
        if (adapter == null) {
            // Initialize the adapter if not existing
            adapter = new FileListAdapter(context);
        }

        // Update the own directory listing
        File directory = FileUtils.getDownloadDir();
        // Without a download directory the list is left unchanged and only a toast is shown.
        if (directory == null) {
            // Show toast that we can't open the download directory
            Toast.makeText(context, R.string.error_directory, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!directory.exists() || !directory.isDirectory()) {
            adapter.clear();
            setEmptyState(true);
        } else {
            // Get a list of all files in this directory
            ArrayList<File> filelist = new ArrayList<>();

            collectFiles(filelist, directory);

            // Sort them by date, newest first
            Collections.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.lastModified() < o2.lastModified()) {
                        return 1;
                    } else if (o1.lastModified() > o2.lastModified()) {
                        return -1;
                    }
                    return 0;
                }
            });

            // setFiles keeps this list's reference and does not copy it.
            adapter.setFiles(filelist);
            if (adapter.getItemCount() > 0) {
                setEmptyState(false);
            } else {
                setEmptyState(true);
            }
        }
        // Both branches end here, so the view is notified after clearing as well as after
        // refilling. The keys act on the first row again until a row gains focus.
        adapter.selectedIndex = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Only regular files are added, and directories contribute their contents. An empty directory
     * adds nothing, and a null from listFiles is skipped.
     */
    private void collectFiles(ArrayList<File> filelist, File basePath) {
        // Add the current file to the list, or descend into it if it is a directory
        Logger.log("recursive call! Adding file " + basePath.getAbsolutePath());

        if (basePath.isFile()) {
            filelist.add(basePath);
        } else if (basePath.isDirectory()) {
            File[] files = basePath.listFiles();
            if (files != null) {
                for (File f : files) {
                    collectFiles(filelist, f);
                }
            }
        }
    }

    /**
     * Switches between the empty text and the list. Nothing happens while getView() is null.
     */
    private void setEmptyState(boolean empty) {
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.textView_files_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.recyclerView_files).setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void applyAmazonTitle(View view) {
        if (DeviceUtils.isAmazonTv(getContext())) {
            ((TextView) view.findViewById(R.id.textView_files_title)).setText(R.string.files_title_amazon);
        }
    }

    private class FileListAdapter extends RecyclerView.Adapter {
        List<File> files = new ArrayList<>();
        LayoutInflater inflater;

        /**
         * This is the index into files used by the delete and menu keys. It is updated whenever a
         * row gains focus.
         */
        int selectedIndex = 0;

        public FileListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void clear() {
            files.clear();
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.listitem_file, parent, false);
            return new FileViewHolder(view);
        }

        public void bind(FileViewHolder fileViewHolder, int position) {
            final File file = files.get(position);

            fileViewHolder.nameView.setText(file.getName());
            fileViewHolder.pathView.setText(FileUtils.getDisplayPath(file));
            // The row shows the formatted date and size joined by ", ".
            fileViewHolder.dateView.setText(DateTimeUtils.formatDateTime(file.lastModified()) + ", " + FileUtils.formatFileSize(file.length()));

            fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open the file for viewing (if supported)
                    FileUtils.openFile(getActivity(), file);
                }
            });
            fileViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Remove the file from the filesystem (after confirmation)
                    deleteFile(file);
                    return true;
                }
            });
            fileViewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Save the selection
                        selectedIndex = fileViewHolder.getAdapterPosition();
                    }
                }
            });
        }

        public void setFiles(List<File> files) {
            this.files = files;
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids shift after every refresh.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bind((FileViewHolder) viewHolder, position);
        }
    }

    private class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView dateView;
        TextView pathView;

        public FileViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.textView_listitem_file_name);
            pathView = view.findViewById(R.id.textView_listitem_file_path);
            dateView = view.findViewById(R.id.textView_listitem_file_date);
        }
    }
}
