/*
 * Lists the labels and lets the user add one (a name and an icon among a1…aN), rename it or change
 * its icon, and delete it after a confirm. Every change goes through LabelManager and is broadcast
 * as LABEL_MODIFIED; the editor reloads its label panel when it resumes.
 */
package com.bridaren.mood;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.fragment.ConfirmDialogFragment;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.DimensionUtil;
import com.bridaren.mood.util.ResourceUtil;

import org.parceler.Parcels;

import java.util.ArrayList;

public class LabelActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogActionListener {

    private final int DELETE_REQUEST_CODE = 26;

    private ArrayList<Label> labels = new ArrayList<>();
    private ArrayAdapter<Label> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.labels);

        ListView list = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<Label>(this, R.layout.list_item_keyboard, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.list_item_keyboard, parent, false);
                Label label = getItem(position);
                ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(iconRes(label.getIconId()));
                ((TextView) view.findViewById(android.R.id.title)).setText(label.getActivityName());
                view.findViewById(R.id.check).setVisibility(View.GONE);
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.emptyStateMessage));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLabelDialog(labels.get(position));
            }
        });

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelDialog(null);
            }
        });

        loadLabels();
    }

    private void loadLabels() {
        labels.clear();
        labels.addAll(LabelManager.getInstance(this).getAllLabels());
        adapter.notifyDataSetChanged();
    }

    private int iconRes(int iconId) {
        return ResourceUtil.getDrawableId(this, "a" + iconId);
    }

    /**
     * Adds a label when given null, else edits the given one. The icons offered are a1, a2, … as
     * far as the drawables go; a0 stands for none.
     */
    private void showLabelDialog(@Nullable final Label label) {
        final ArrayList<Integer> icons = new ArrayList<>();
        for (int i = 1; iconRes(i) != 0; i++) {
            icons.add(i);
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_label, null);
        final EditText nameText = (EditText) view.findViewById(R.id.labelName);
        final GridView grid = (GridView) view.findViewById(R.id.iconGrid);
        final int padding = DimensionUtil.dpToPx(this, 8);
        grid.setAdapter(new ArrayAdapter<Integer>(this, 0, icons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(LabelActivity.this);
                image.setPadding(padding, padding, padding, padding);
                image.setBackgroundResource(R.drawable.icon_choice);
                image.setImageResource(iconRes(getItem(position)));
                return image;
            }
        });
        grid.setItemChecked(label != null ? Math.max(0, icons.indexOf(label.getIconId())) : 0, true);
        if (label != null) {
            nameText.setText(label.getActivityName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(label == null ? R.string.label_add : R.string.label_edit)
                .setView(view)
                .setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameText.getText().toString().trim();
                        if (name.isEmpty()) {
                            return;
                        }
                        int icon = icons.get(grid.getCheckedItemPosition());
                        Label saved = label;
                        if (saved == null) {
                            saved = Label.createNewLabel(icon, name);
                        } else {
                            saved.setActivityName(name);
                            saved.setActivityIconId(icon);
                        }
                        LabelManager.getInstance(LabelActivity.this).saveLabel(saved);
                        labelsModified();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (label != null) {
            builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConfirmDialogFragment.newInstance(getString(R.string.label_delete),
                            getString(R.string.label_delete_msg, label.getActivityName()),
                            R.string.label_delete, android.R.string.cancel, LabelActivity.this,
                            Parcels.wrap(label), DELETE_REQUEST_CODE).show(getSupportFragmentManager(), "alert");
                }
            });
        }
        builder.show();
    }

    private void labelsModified() {
        sendBroadcast(new Intent("LABEL_MODIFIED"));
        loadLabels();
    }

    @Override
    public void onPositiveClick(int requestCode, @Nullable Parcelable parcelable) {
        if (requestCode == DELETE_REQUEST_CODE && parcelable != null) {
            Label label = Parcels.unwrap(parcelable);
            LabelManager.getInstance(this).deleteLabel(label.getLId());
            labelsModified();
        }
    }

    @Override
    public void onNegativeClick(int requestCode, @Nullable Parcelable parcelable) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
