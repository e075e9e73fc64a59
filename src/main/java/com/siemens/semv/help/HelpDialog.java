/*
 * Shows a help dialog that lists every numbered help image found in the app's resources, followed
 * by one closing item. showDialog puts the help context into the fragment arguments and shows the
 * fragment unless a static flag says one is already open; onStop clears that flag. onCreate reads
 * the context as a resource-name format, and onCreateView hands it to HelpListAdapter, which tries
 * the numbers 1 to 99 and builds one row per image found, plus a final row.
 */
package com.siemens.semv.help;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.siemens.solidedge.viewer.R;

import java.util.ArrayList;
import java.util.List;

public class HelpDialog extends DialogFragment 
{
	static String BUNDLE_ARG_HELP_CONTEXT = "helpcontext";
	/**
	 * Set when a dialog is requested and cleared only in onStop, and shared by all instances, so
	 * showDialog calls made in between are ignored.
	 */
	static boolean showingDialog = false;

	private String helpString = null;

	public static void showDialog(Activity activity, String helpContext) 
	{
		if (showingDialog)
			return;
		showingDialog = true;

		Bundle args = new Bundle();
		// A null context is stored as an empty string, so onCreate always finds the key and never
		// falls back to its default.
		if (helpContext == null)
		{
			helpContext = "";
		}
		args.putString(BUNDLE_ARG_HELP_CONTEXT, helpContext);
		HelpDialog helpDialog = new HelpDialog();
		helpDialog.setArguments(args);
		helpDialog.show(activity.getFragmentManager(), HelpDialog.class.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The default format applies only when the key is absent; with no arguments the adapter
		// gets null and lists no images.
		helpString = (args != null)
				? args.getString(BUNDLE_ARG_HELP_CONTEXT, "drawable/img_help%d") : null;

		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);

	}

	@Override
	public void onStop()
	{
		super.onStop();
		showingDialog = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Dialog dialog = getDialog();

		if (dialog != null)
			dialog.setCanceledOnTouchOutside(true);

		View v = inflater.inflate(R.layout.help_dialog, container, false);
		AbsListView lv = (AbsListView) v.findViewById(android.R.id.list);
		lv.setAdapter(new HelpListAdapter(getActivity(), inflater, helpString));

		return v;
	}

	public class HelpListAdapter extends BaseAdapter
	{
		Activity activity;
		LayoutInflater inflater;
		List<Integer> imgIds;
		String resourceString;

		public HelpListAdapter(Activity a, LayoutInflater inflater, String resourceString)
		{
			activity = a;
			this.inflater = inflater;

			imgIds = new ArrayList<Integer>();
			this.resourceString = resourceString;

			if (this.resourceString != null)
			{
				for (int i = 1; i < 100; i++)
				{
					// format the resource name with the numbers 1 to 99 and keep the ids
					// of the images that exist
					String name = String.format(this.resourceString, i);
					// With a null type the name must carry its type prefix, as in
					// "drawable/img_help3" for i = 3; a result of 0 means no such resource, so
					// gaps in the numbering are skipped and the ids stay in ascending order.
					int imageId = getResources().getIdentifier(name, null, a.getPackageName());

					if (imageId != 0)
					{
						imgIds.add(imageId);
					}
				}
			}
		}

		@Override
		public int getCount()
		{
			// One extra row follows the images: with 3 images, positions 0 to 2 show images and
			// position 3 is the last item.
			return imgIds.size() + 1;
		}

		@Override
		public Object getItem(int position)
		{
			return position < imgIds.size() ? imgIds.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		private boolean isLastView(View view)
		{
			// Tells the two row layouts apart by looking for the view id that only the last layout
			// contains.
			return (view != null && (null != view.findViewById(R.id.help_list_item_last)));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position >= imgIds.size())
			{
				// A recycled image row is dropped so that a fresh last item is inflated.
				if (convertView == null || !isLastView(convertView))
					convertView = null;

				// last item after the images
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.help_list_item_last, parent, false);
					if (convertView == null)
						return null;

					int width = parent.getWidth();
					int height = parent.getHeight();
					// The last item is as wide as the list and at least as tall as its shorter
					// side, so a 400 by 600 list gives a minimum of 400 by 400.
					int minVert = (width < height) ? width : height;
					convertView.setMinimumWidth(width); // make last one 100% width
					convertView.setMinimumHeight(minVert); 
				}
			}
			else
			{
				// Image rows never reuse the last item's layout.
				if (convertView == null || isLastView(convertView))
					convertView = null;

				// normal view
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.help_list_item, parent, false);
					if (convertView == null)
						return null;
				}

				ImageView imageView = (ImageView) convertView.findViewById(R.id.help_image_view);
				if (imageView != null)
				{
					int id = imgIds.get(position);
					Drawable drawable = getResources().getDrawable(id);
					imageView.setImageDrawable(drawable);
				}
			}

			return convertView;
		}
	}
}
