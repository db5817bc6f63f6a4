/*
 * Binds a MenuModel's row list into RecyclerView rows for the menu dialog. Enabled rows are
 * clickable and focusable and report clicks to a MenuAdapterListener. The adapter also records
 * which row's text last gained focus, which the dialog reads for wrap-around key navigation. It
 * draws a divider wherever the group number changes between adjacent rows.
 */
package app.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bet3.downloader.R;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter {
	public interface MenuAdapterListener {
		public void onItemClick(MenuOption item, int id, int position);
	}

	MenuAdapterListener listener;
	LayoutInflater inflater;
	List items;
	int focusedPosition = 0;

	public MenuAdapter(Context context, MenuModel model, MenuAdapterListener listener) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		// getItems builds a new list on each call, so later model changes show only after setMenu
		// is called again.
		items = model.getItems();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	protected MenuOption getItemAt(int position) {
		return (MenuOption) items.get(position);
	}

	public int getFocusedPosition() {
		return focusedPosition;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		bindItem((MenuViewHolder) holder, position);
	}

	public void bindItem(MenuViewHolder holder, final int position) {
		final MenuOption option = getItemAt(position);
		holder.text.setText(option.getTitle());
		if (option.isEnabled()) {
			holder.text.setEnabled(true);
			holder.text.setFocusable(true);
			holder.text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null)
						listener.onItemClick(option, option.getId(), position);
				}
			});
		} else {
			// Holders are recycled, so a disabled row must drop any click listener left over from
			// an earlier enabled binding.
			holder.text.setOnClickListener(null);
			holder.text.setEnabled(false);
			holder.text.setFocusable(false);
		}
		holder.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					focusedPosition = position;
			}
		});

		// A divider follows a row only when the next row has a different group. For example,
		// groups 1,1,2,2 put one divider after the second row, and the last row never gets one.
		int nextIndex = position + 1;
		if (nextIndex < getItemCount()) {
			final MenuOption next = getItemAt(nextIndex);
			holder.divider.setVisibility(option.getGroup() != next.getGroup() ? View.VISIBLE : View.GONE);
		} else {
			holder.divider.setVisibility(View.GONE);
		}
	}

	public void setMenu(MenuModel model) {
		items = model.getItems();
		// Rebinding every row here also refreshes the positions captured by the click and focus
		// listeners.
		notifyDataSetChanged();
	}

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.listitem_menu, parent, false);
        final MenuViewHolder holder = new MenuViewHolder(v);

        // This only toggles bold when the row root gains or loses focus; focusedPosition is
        // tracked by the text view's own listener in bindItem.
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                TextView t = holder.text;
                if (hasFocus) {
                    t.setTypeface(null, Typeface.BOLD);
                } else {
                    t.setTypeface(Typeface.DEFAULT);
                }
            }
        });
        return holder;
    }
	
	public class MenuViewHolder extends RecyclerView.ViewHolder {
		View divider;
		TextView text;
		
		public MenuViewHolder(View view) {
			super(view);
			text = view.findViewById(R.id.text1);
			divider = view.findViewById(R.id.divider);
		}
		
	}
}
