/*
 * Stand-in for LiteFileLoader (hange.litefileloader): a fragment listing the loader's directory.
 * A tap on a folder opens it (or goes to the folder listener), a tap on a file goes to the file
 * listener, else to the item listener; a long press goes to the item listener, or marks the row
 * when there is none.
 */
package hange.litefileloader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hange.litefileloader.FileListItem;
import hange.litefileloader.FileLoader;
import hange.litefileloader.LoadListener;
import hange.litefileloader.ui.adapter.FileListAdapter;
import hange.litefileloader.ui.listener.OnItemClickListener;

public class FileListFragment extends Fragment implements FileListAdapter.RowListener {
    private final FileLoader loader = new FileLoader();
    private final FileListAdapter adapter = new FileListAdapter(loader.getItems(), this);
    private OnItemClickListener itemClickListener;
    private OnItemClickListener fileClickListener;
    private OnItemClickListener directoryClickListener;

    public FileListFragment() {
        loader.setOnLoaded(adapter::notifyDataSetChanged);
    }

    public static FileListFragment newInstance() {
        return new FileListFragment();
    }

    public FileLoader getLoader() {
        return loader;
    }

    public FileListAdapter getAdapter() {
        return adapter;
    }

    public void setLoadListener(LoadListener listener) {
        loader.setLoadListener(listener);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnFileClickListener(OnItemClickListener listener) {
        fileClickListener = listener;
    }

    public void setOnDirectoryClickListener(OnItemClickListener listener) {
        directoryClickListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onClick(View view, int position) {
        if (position < 0) return;
        FileListItem item = adapter.getItems().get(position);
        if (adapter.isSelectionMode()) {
            adapter.toggleSelection(position);
        } else if (item.getFile().isDirectory()) {
            if (directoryClickListener != null) {
                directoryClickListener.onItemClick(adapter, view, item, position);
            } else {
                loader.setCurrentDir(item.getFile());
            }
        } else if (fileClickListener != null) {
            fileClickListener.onItemClick(adapter, view, item, position);
        } else if (itemClickListener != null) {
            itemClickListener.onItemClick(adapter, view, item, position);
        }
    }

    @Override
    public void onLongClick(View view, int position) {
        if (position < 0) return;
        if (itemClickListener != null) {
            itemClickListener.onItemClick(adapter, view, adapter.getItems().get(position), position);
        } else {
            adapter.toggleSelection(position);
        }
    }
}
