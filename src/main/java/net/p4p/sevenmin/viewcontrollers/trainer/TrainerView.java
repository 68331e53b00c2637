/*
 * Builds one selectable trainer item for the list screen from a trainerId attribute given in the
 * layout XML. All three constructors go through init, which reads the id, inflates the item layout
 * into this RelativeLayout and fills it from the Realm Trainer record with that id. The name is
 * shown upper-cased, and the picture is the drawable named after the lower-cased name. checkBox is
 * public so the list screen can tick or clear it directly.
 */
package net.p4p.sevenmin.viewcontrollers.trainer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.realm.Realm;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.p4pmodel.Trainer;
import net.p4p.sevenmin.utils.ResourceHelper;

public class TrainerView extends RelativeLayout{

    private TextView titleText;
    private ImageView mainImage;
    public CheckBox checkBox;
    private String trainerId;
    private ResourceManager resourceManager = ResourceManager.getInstance();

    public TrainerView(Context context){
        super(context);
        init(context, null, 0);
    }

    public TrainerView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TrainerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // With null attrs, as from the single-argument constructor, no attribute is found and
        // trainerId stays null.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TrainerView, defStyle, 0);
        trainerId = a.getString(R.styleable.TrainerView_trainerId);

        // The TypedArray is recycled only after the id has been read from it.
        a.recycle();
        // attachToRoot is true, so the inflated children become part of this view and findViewById
        // below can find them.
        LayoutInflater.from(context).inflate(R.layout.trainer_item, this, true);
        setupUIForTrainer();
    }

    private void setupUIForTrainer(){
        titleText = (TextView)findViewById(R.id.title_text);
        mainImage = (ImageView)findViewById(R.id.main_image);
        checkBox = (CheckBox)findViewById(R.id.check_box);

        // This Realm instance is opened for each item and closed on both exit paths below.
        Realm realm = Realm.getDefaultInstance();

        // findFirst gives null when no Trainer has this id (or the view has no id attribute); the
        // view then stays empty.
        Trainer trainer = realm.where(Trainer.class).equalTo("id", trainerId).findFirst();
        if (trainer == null) {
            realm.close();
            return;
        }

        String title = trainer.getName();

        titleText.setText(title.toUpperCase());

        // Both the title and the image come from the name. For example, a stored name "Ab" shows
        // "AB" and loads the drawable named "ab".
        int imageId = ResourceHelper.getResourceId(trainer.getName().toLowerCase(), "drawable");
        Glide.with(App.baseContext).load(imageId).into(mainImage);
        realm.close();
    }

    public String getTrainerId(){
        return trainerId;
    }

}
