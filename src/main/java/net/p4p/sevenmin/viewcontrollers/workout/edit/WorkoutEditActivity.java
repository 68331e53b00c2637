/*
 * Lets the user reorder a workout's exercises by long-press drag and drop. onCreate reads the
 * workout id from the intent, builds a WorkoutEditDataProvider and WorkoutEditAdapter, wraps the
 * adapter with the drag manager and attaches everything to the list. The save and restore buttons
 * delegate to the adapter, and setRestoreEnabled shows or hides the restore bar. Ad placement
 * reloading runs only between onResume and onPause. Write-storage permission is requested at
 * startup, and a denial closes the screen.
 */
package net.p4p.sevenmin.viewcontrollers.workout.edit;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.intentsoftware.addapptr.AATKit;

import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.workout.details.WorkoutDetailsFragment;

public class WorkoutEditActivity extends AppCompatActivity {
    private static final String TAG = WorkoutEditActivity.class.getName();

    View restoreLayout;
    TextView saveButton;
    View restoreButton;

    private RecyclerView mRecyclerView;

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private WorkoutEditAdapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;

    String workoutId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets keep whatever orientation the system gives them.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final Resources resources = getResources();
        final Configuration config = resources.getConfiguration();
        // The selected language must be applied before setContentView below, so that strings
        // inflated from the layout come out in that language.
        config.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
        resources.updateConfiguration(config, null);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // workoutId stays null when there are no extras or the key is missing, and it is
            // passed to the data provider unchanged.
            workoutId = bundle.getString(WorkoutDetailsFragment.WORKOUT_ID, null);
        }

        setContentView(R.layout.activity_workout_edit);
        saveButton = findViewById(R.id.save_button);
        restoreLayout = findViewById(R.id.restore_layout);
        restoreButton = findViewById(R.id.restore_button);
        mRecyclerView = findViewById(R.id.recycler_view);

        if (ResourceHelper.getBoolean(R.bool.is_tablet)) {
            GridLayoutManager glm = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
            final int columnCount = 4;
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Position 0 fills a whole row as a header; every other item takes one column,
                    // so items 1 to 4 form the second row.
                    return position == 0 ? columnCount : 1;
                }
            });
            mLayoutManager = glm;

            mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    int position = parent.getChildLayoutPosition(view);
                    if (position != 0) {
                        // Outer edges get 30 px and inner gaps 10 px. For example, position 1 gets
                        // left 30 and top 30, position 4 gets right 30 and top 30, and position 5
                        // gets left 30 and top 10. Position 0 gets no offsets.
                        outRect.left = position % columnCount == 1 ? 30 : 10;
                        outRect.top = position < columnCount + 1 ? 30 : 10;
                        outRect.right = position % columnCount != 0 ? 10 : 30;
                        outRect.bottom = 10;
                    }
                }
            });
        }
        else {
            mLayoutManager = new LinearLayoutManager(this);
        }

        // drag & drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // The cast needs a nine-patch resource; any other drawable type throws ClassCastException
        // here.
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));

        // Start dragging after long press
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        // Dragging starts only from a long press, not from touch movement, so ordinary scrolling
        // does not pick items up.
        mRecyclerViewDragDropManager.setInitiateOnMove(false);

        // Create "contents" adapter and datasource
        mAdapter = new WorkoutEditAdapter(this, new WorkoutEditDataProvider(workoutId));

        // wrap for dragging
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);


        final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();

        mRecyclerView.setLayoutManager(mLayoutManager);
        // The drag manager only sees items through the adapter it wrapped; setting mAdapter
        // directly would disable dragging.
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        // Add shadow decorator
        mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z1)));

        // Attached last, once the layout manager, wrapped adapter and animator are all set on the
        // list.
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisting the new order is left entirely to the adapter.
                mAdapter.saveCustomization();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restoring the saved order is likewise handled by the adapter.
                mAdapter.restoreCustomization();
            }
        });

        //check for Storage permissions
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 here must match the case handled in onRequestPermissionsResult.
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    private boolean supportsViewElevation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // A cancelled request delivers an empty array, which counts as a denial, just like an
            // explicit refusal; either one finishes the activity. A grant needs no action.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * GONE removes the bar from the layout, so no empty space is left where it was.
     */
    public void setRestoreEnabled(boolean enabled) {
        if (enabled) {
            restoreLayout.setVisibility(View.VISIBLE);
        }
        else {
            restoreLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AATKit.onActivityResume(this);
        // Placement auto-reload runs only while the screen is in the foreground; onPause stops the
        // same two placements.
        AATKit.startPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App)getApplication()).getVideoPlacementId());

        // Checked on every resume, so the restore bar reflects the current order each time the
        // screen returns.
        mAdapter.enableRestoreIfNotOriginal();

        GAManager.trackViewForScreen("Customizer", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        AATKit.stopPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App)getApplication()).getVideoPlacementId());
        // AATKit is told about the pause only after both placements stop, which is the reverse of
        // the order used in onResume.
        AATKit.onActivityPause(this);
    }

    @Override
    public void onDestroy() {
        // Nothing is released here; the list, adapter and drag manager are left as they are.
        super.onDestroy();
    }
}
