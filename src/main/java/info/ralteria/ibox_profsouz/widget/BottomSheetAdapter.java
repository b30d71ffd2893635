/*
 * Feeds a list of icon-and-text entries to a list view, one row per entry. Rows are inflated once
 * and then recycled. A holder kept in each row's tag caches its text view. Each bind puts the
 * entry's icon at the left of the text and its text into the view.
 */
package info.ralteria.ibox_profsouz.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.ralteria.ibox_profsouz.R;

import java.util.List;

public class BottomSheetAdapter extends BaseAdapter {

	private final Context _context;
	/**
	 * The caller's list is kept as is, not copied, and count and items are read from it on every
	 * call.
	 */
	private final List<BottomSheet> _sheetList;
	private final LayoutInflater _layoutInflater;

	public BottomSheetAdapter(Context context, List<BottomSheet> payBottomSheets) {
		_context = context;
		_sheetList = payBottomSheets;
		_layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return _sheetList.size();
	}

	@Override
	public Object getItem(int position) {
		return _sheetList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to an entry only while the list
		// order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BottomSheet sheet = (BottomSheet) getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = _layoutInflater.inflate(R.layout.list_item_pay_buttom_sheet, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The current drawables are read first so that only the left one is replaced, and any top,
		// right and bottom drawables set by the layout are kept.
		Drawable[] textDrawables = viewHolder.getTitleView().getCompoundDrawables();
		viewHolder.getTitleView().setCompoundDrawablesWithIntrinsicBounds(sheet.getIcon(), textDrawables[1], textDrawables[2], textDrawables[3]);
		viewHolder.getTitleView().setText(sheet.getText());
		return convertView;
	}

	private static class ViewHolder {

		private TextView _titleView;

		public ViewHolder(View convertView) {
			_titleView = (TextView) convertView.findViewById(R.id.text);
		}

		public TextView getTitleView() {
			return _titleView;
		}
	}

	public static class BottomSheet {
		private final Drawable _icon;
		private final String _text;

		public BottomSheet(Drawable icon, String text) {
			_icon = icon;
			_text = text;
		}

		public Drawable getIcon() {
			return _icon;
		}

		public String getText() {
			return _text;
		}
	}
}
