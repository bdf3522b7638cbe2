/*
 * Shows a customer profile in an editable form, saves edits and replaces the profile picture.
 * onCreate requests the profile through NetworkHelper. onProfileLoaded stores it in the profile
 * field, and bindProfile fills the inputs, spinners and picture before attaching the change
 * listeners. Any edit or new spinner choice reveals the save menu item; saving validates the form,
 * copies the inputs back into the same ProfileModel and sends it with updateProfile. Picture
 * changes run through a choice dialog, a camera or gallery activity and onActivityResult, which
 * decodes, shows and uploads the bitmap, while onPause and onResume cancel and restart an
 * unfinished load.
 */
package orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.ImageUtils;
import com.brimenia.myaccount.helpers.NetworkHelper;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.models.profile.AddressModel;
import com.brimenia.myaccount.models.profile.KeyValueModel;
import com.brimenia.myaccount.models.profile.ProfileModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Profile fragment
 * <p/>
 * This class provides functionality that manages view profile and update profile
 * Updates profile on server if there are changes in form
 * make sure to use {@link ProfileFragment#newInstance(ProfileModel)} to create instance
 */
public class ProfileFragment extends Fragment implements TextWatcher, AdapterView.OnItemSelectedListener {
    /**
     * Request codes shared by startActivityForResult, the storage permission check and
     * onRequestPermissionsResult, so each callback can tell the camera path from the gallery path.
     */
    private static final int IMAGE_REQUEST_CAMERA = 100;
    private static final int IMAGE_REQUEST_GALLERY = 101;
    /**
     * One tag is passed with the profile load, the save and the picture upload, so onPause can
     * cancel by a single value.
     */
    private static final String TAG_NETWORK_REQUEST = "ProfileFragment";

    private ScrollView scrollView;
    private CircleImageView profileImage;
    private TextView customerNoText;
    private TextInputEditText nameInput;
    private TextInputEditText emailInput;
    private TextInputEditText usernameInput;
    private TextInputEditText phoneInput;
    private TextInputEditText dobInput;
    private TextInputEditText addressInput;
    private TextInputEditText addressLine2Input;
    private TextInputEditText cityInput;
    private Spinner stateSpinner;
    private TextInputEditText postalCodeInput;
    private Spinner countrySpinner;
    private LinearLayout disclaimerContainer;
    private Button dealerEmailButton;
    private ProgressBar progressBar;

    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout usernameLayout;
    private TextInputLayout addressLayout;
    private TextInputLayout cityLayout;
    private TextInputLayout postalCodeLayout;


    /**
     * Absolute path of the file the camera writes to. createImageFile sets it before the capture
     * starts, and onActivityResult reads it back for the camera code.
     */
    private String imagePath;
    /**
     * Null until the first load answers. Afterwards saveProfile edits this same object in place,
     * so its primary address indexes follow the last saved spinner positions.
     */
    private ProfileModel profile;
    /**
     * Set in onAttach and cleared in onDetach. onCreate, the dialogs and the network callbacks use
     * it as their Context.
     */
    private Activity activity;
    private Calendar calendar;
    /**
     * Start date for the picker, set to today in bindProfile. The month is zero-based, as both
     * Calendar and DatePickerDialog expect.
     */
    private int year, month, day;
    /**
     * Writes the picked date into the birthday field as MM/dd/yyyy. DatePicker months are
     * zero-based like Calendar.MONTH, so they pass straight through: monthOfYear 2 is March and
     * appears as 03 in the text. Setting the text fires the TextWatcher, which shows the save
     * item.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int myYear, int monthOfYear, int dayOfMonth) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(Calendar.YEAR, myYear);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            dobInput.setText(dateFormat.format(myCalendar.getTime()));
            dobInput.clearFocus();
        }
    };
    /**
     * Options menu captured in onCreateOptionsMenu. The text watcher, the spinner listeners and
     * onSaveSuccess toggle the save item through this reference.
     */
    private Menu menu;
    /** Set when a pause cancels the profile load before its answer; the next resume loads again. */
    private boolean loadCancelled = false;

    /**
     * Builds the fragment and stores the given profile as a Serializable argument under the key
     * profile.
     */
    public static ProfileFragment newInstance(ProfileModel profile) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable("profile", profile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only looks up views. The form stays hidden behind the progress bar until bindProfile runs
     * after the profile arrives; on the error path the bar is hidden and the form stays hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        scrollView = view.findViewById(R.id.container);
        profileImage = view.findViewById(R.id.profileImage);
        customerNoText = view.findViewById(R.id.customerNo);
        nameInput = view.findViewById(R.id.profileName);
        emailInput = view.findViewById(R.id.profileEmail);
        usernameInput = view.findViewById(R.id.profileUsername);
        phoneInput = view.findViewById(R.id.profilePhoneNumber);
        dobInput = view.findViewById(R.id.profileDob);
        addressInput = view.findViewById(R.id.address);
        addressLine2Input = view.findViewById(R.id.addressLine2);
        cityInput = view.findViewById(R.id.city);
        stateSpinner = view.findViewById(R.id.state);
        postalCodeInput = view.findViewById(R.id.postalCode);
        countrySpinner = view.findViewById(R.id.country);
        progressBar = view.findViewById(R.id.progressBar);

        nameLayout =  view.findViewById(R.id.customer_name_layout);
        emailLayout =  view.findViewById(R.id.email_address_layout);
        usernameLayout =  view.findViewById(R.id.username_layout);
        addressLayout = view.findViewById(R.id.address_layout);
        cityLayout = view.findViewById(R.id.city_layout);
        postalCodeLayout = view.findViewById(R.id.postal_code_layout);
        disclaimerContainer = view.findViewById(R.id.dealer_disclaimer_container);
        dealerEmailButton = view.findViewById(R.id.dealer_email_button);
        scrollView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Binds profile to form fields
     *
     * @param profile profile
     */
    private void bindProfile(ProfileModel profile) {
        // Glide skips both the disk and memory caches, so each bind fetches the picture anew from
        // the URL built from the resource format and the image name.
        if (profile.getProfileImage() != null) {
            Glide.with(this).load(activity.getString(R.string.profile_image_base_url, profile.getProfileImage()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(profileImage);
        }

        // The picture becomes clickable only once a profile is bound, so no image choice can start
        // before the load succeeds.
        profileImage.setOnClickListener(view -> this.onImageClick(view));

        customerNoText.setText(profile.getCustomerNo());
        nameInput.setText(profile.getName());
        emailInput.setText(profile.getEmail());
        usernameInput.setText(profile.getUsername());
        phoneInput.setText(profile.getPhoneNumber());
        dobInput.setText(profile.getBirthday());
        // Requires getPrimaryAddress() to be non-null.
        addressInput.setText(profile.getPrimaryAddress().getAddress());
        addressLine2Input.setText(profile.getPrimaryAddress().getAddress2());
        cityInput.setText(profile.getPrimaryAddress().getCity());
        postalCodeInput.setText(profile.getPrimaryAddress().getZipcode());

        scrollView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Watchers are attached only after the fields are filled. Attaching them first would make
        // the setText calls above fire onTextChanged and show the save item for unchanged data.
        nameInput.addTextChangedListener(this);
        emailInput.addTextChangedListener(this);
        usernameInput.addTextChangedListener(this);
        phoneInput.addTextChangedListener(this);
        dobInput.addTextChangedListener(this);
        addressInput.addTextChangedListener(this);
        addressLine2Input.addTextChangedListener(this);
        cityInput.addTextChangedListener(this);
        postalCodeInput.addTextChangedListener(this);


        // The picker starts at today's date, not at the stored birthday.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        dobInput.setOnClickListener(view -> this.showDatePicker(view));

        // Adapter rows follow the order of getStateList() and getCountryList(). saveProfile maps the
        // selected position back to a key by index, so the two lists must not be reordered.
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(activity,
                R.layout.custom_visible_spinner_textview, toNameList(profile.getStateList()));
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(activity,
                R.layout.custom_visible_spinner_textview, toNameList(profile.getCountryList()));
        stateAdapter.setDropDownViewResource(R.layout.custom_dropdown_spinner_textview);
        countryAdapter.setDropDownViewResource(R.layout.custom_dropdown_spinner_textview);

        stateSpinner.setAdapter(stateAdapter);
        countrySpinner.setAdapter(countryAdapter);

        // Initial positions come from the stored indexes. The listeners set below compare against
        // these same indexes, so the selection event for this initial state does not show the save
        // item.
        stateSpinner.setSelection(profile.getPrimaryAddress().getStateIndex());
        countrySpinner.setSelection(profile.getPrimaryAddress().getCountryIndex());

        // Dealer accounts get a read-only form: every text input and both spinners are disabled,
        // and the disclaimer with its email button is shown. The profile picture stays clickable.
        if (profile.getIsDealer()) {
            disclaimerContainer.setVisibility(View.VISIBLE);
            dealerEmailButton.setOnClickListener(view -> this.onEmailDealerClick(view));
            nameInput.setEnabled(false);
            emailInput.setEnabled(false);
            phoneInput.setEnabled(false);
            dobInput.setEnabled(false);
            usernameInput.setEnabled(false);
            addressInput.setEnabled(false);
            addressLine2Input.setEnabled(false);
            cityInput.setEnabled(false);
            postalCodeInput.setEnabled(false);
            stateSpinner.setEnabled(false);
            countrySpinner.setEnabled(false);
        } else {
            disclaimerContainer.setVisibility(View.GONE);
        }
        // Shows save only when the chosen state differs from the index in the current profile.
        // After a save the profile holds the new index, so choosing that state again does not
        // count as a change.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != ProfileFragment.this.profile.getPrimaryAddress().getStateIndex()) {
                    menu.findItem(R.id.action_save).setVisible(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Same rule for the country, compared against the country index.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != ProfileFragment.this.profile.getPrimaryAddress().getCountryIndex()) {
                    menu.findItem(R.id.action_save).setVisible(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Converts key-value to Name array
     *
     * @param list list
     * @return List<String> of Names
     */
    private List<String> toNameList(List<KeyValueModel> list) {
        // Keeps the list order, so adapter position i is the name of list entry i. An empty list
        // gives an empty spinner.
        List<String> names = new ArrayList<>();
        for (KeyValueModel value : list) {
            names.add(value.getValue());
        }
        return names;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The reference is taken only when the context is an Activity; otherwise the field stays
        // null. onAttach runs before onCreate, so the load request there sees the field.
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to run and supply the save item.
        setHasOptionsMenu(true);


        // The load starts once per fragment creation, not per view creation. Its answer arrives
        // through onProfileLoaded or onProfileError.
        NetworkHelper.getProfile(activity, TAG_NETWORK_REQUEST, response -> onProfileLoaded(response), error -> onProfileError(error));
    }

    /**
     * on user profile loaded successfully
     *
     * @param response response
     */
    private void onProfileLoaded(ProfileModel response) {
        // Stored before binding because the spinner listeners and saveProfile read this field.
        profile = response;
        bindProfile(profile);
    }

    /**
     * On profile load error: the spinner stops and the generic error shows.
     *
     * @param error error
     */
    private void onProfileError(VolleyError error) {
        // Only the progress bar is hidden; the form stays hidden. With the bar gone, onPause no
        // longer treats the load as pending, so no reload follows on resume.
        progressBar.setVisibility(View.GONE);
        AppHelper.showGenericError(activity);
    }

    @Override
    public final void afterTextChanged(Editable editable) {

    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any change in a watched field shows the save item, even one that restores the earlier
        // text. Only a successful save hides it again.
        menu.findItem(R.id.action_save).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_save:
                EventLogger.logEvent("ProfileFragment", "save_profile");
                saveProfile();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * saves user profile if changes are made
     */
    private void saveProfile(){
        // Nothing is sent when a field fails. The failing field shows its error, and the save item
        // stays visible.
        if (validateForm()) {
            profile.setBirthday(dobInput.getText().toString());
            profile.setEmail(emailInput.getText().toString());
            profile.setName(nameInput.getText().toString());
            profile.setPhoneNumber(phoneInput.getText().toString());
            profile.setUsername(usernameInput.getText().toString());
            // The address name reuses the customer name. Spinner positions index back into the key
            // lists: state position 3 sends getStateList().get(3).getKey(). The positions are also
            // stored as the new indexes that the spinner listeners compare against.
            profile.setPrimaryAddress(new AddressModel(nameInput.getText().toString(), addressInput.getText().toString(), addressLine2Input.getText().toString(), cityInput.getText().toString(), profile.getStateList().get(stateSpinner.getSelectedItemPosition()).getKey(), postalCodeInput.getText().toString(), profile.getCountryList().get(countrySpinner.getSelectedItemPosition()).getKey(), stateSpinner.getSelectedItemPosition(), countrySpinner.getSelectedItemPosition()));
            // The progress dialog stays up until onSaveSuccess or onSaveError dismisses it.
            AppHelper.showProgress(activity, getString(R.string.save_profile_progress));
            NetworkHelper.updateProfile(activity, profile, TAG_NETWORK_REQUEST, saved -> onSaveSuccess(saved), error -> onSaveError(error));
        }
    }


    /**
     * On profile save success
     *
     * @param saved save result
     */
    private void onSaveSuccess(Boolean saved) {
        AppHelper.dismissProgress();
        Toast.makeText(activity, getString(R.string.profile_saved), Toast.LENGTH_LONG).show();
        // Hides the save item until the next edit or spinner change.
        menu.findItem(R.id.action_save).setVisible(false);
    }

    /**
     * On profile save error
     *
     * @param error error
     */
    private void onSaveError(VolleyError error) {
        // The save item stays visible, so the edited values can be sent again.
        AppHelper.showGenericError(activity);
        AppHelper.dismissProgress();
    }

    /**
     * validates form according to business rules,
     * stopping at the first invalid field
     *
     * @return true if valid
     */
    private boolean validateForm() {
        // Checks run top to bottom and return on the first failure, so at most one new error
        // appears per attempt. An error on a later field stays set until the fields before it pass
        // and its own check is reached. Phone, birthday and the second address line are not
        // checked.
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            nameLayout.setError(getString(R.string.name_error));
            return false;
        }
        nameLayout.setErrorEnabled(false);

        // The email must be non-empty and match the platform's email address pattern.
        if (TextUtils.isEmpty(emailInput.getText().toString()) || !Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
            emailLayout.setError(getString(R.string.email_address_error));
            return false;
        }
        emailLayout.setErrorEnabled(false);

        if (TextUtils.isEmpty(usernameInput.getText().toString())) {
            usernameLayout.setError(getString(R.string.username_error));
            return false;
        }
        usernameLayout.setErrorEnabled(false);

        if (TextUtils.isEmpty(addressInput.getText().toString())) {
            addressLayout.setError(getString(R.string.address_error));
            return false;
        }
        addressLayout.setErrorEnabled(false);

        if (TextUtils.isEmpty(cityInput.getText().toString())) {
            cityLayout.setError(getString(R.string.city_error));
            return false;
        }
        cityLayout.setErrorEnabled(false);

        if (TextUtils.isEmpty(postalCodeInput.getText().toString())) {
            postalCodeLayout.setError(getString(R.string.postal_code_error));
            return false;
        }
        postalCodeLayout.setErrorEnabled(false);
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
        // A load counts as interrupted only when no profile has arrived and the bar is still
        // showing. A load that already failed has hidden the bar and is not counted.
        loadCancelled = profile == null && progressBar.getVisibility() == View.VISIBLE;
        // Cancels pending requests registered under this tag.
        NetworkHelper.cancelPendingRequests(getContext(), TAG_NETWORK_REQUEST);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the new request, so a later resume does not start another
        // load; the next pause sets it again if the load is still pending.
        if (loadCancelled) {
            loadCancelled = false;
            NetworkHelper.getProfile(activity, TAG_NETWORK_REQUEST, response -> onProfileLoaded(response), error -> onProfileError(error));
        }
    }

    /**
     * Profile Image onclick listener
     *
     * @param view view
     */
    private void onImageClick(View view) {
        showImageDialog();
    }

    /**
     * shows Image dialog
     */
    private void showImageDialog() {
        // The dialog items come from an array resource, and onImageDialogChoice routes the chosen
        // index.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(R.array.image_dialog,
                (dialog, which) -> onImageDialogChoice(dialog, which));
        builder.show();

    }

    /**
     * on image dialog choice
     *
     * @param dialog dialog
     * @param which selected item index
     */
    private void onImageDialogChoice(DialogInterface dialog, int which) {

        // Index 0 opens the camera directly. Index 1 and every other index go through the storage
        // permission check with the gallery request code and then open the gallery.
        switch (which) {
            case 0:
                openCamera();
                break;
            case 1:
                AppHelper.checkStoragePermission(activity, IMAGE_REQUEST_GALLERY, requestCode -> onGalleryFallback(requestCode));
                break;
            default:
                AppHelper.checkStoragePermission(activity, IMAGE_REQUEST_GALLERY, requestCode -> onGalleryRetry(requestCode));
        }

    }

    /**
     * Storage permission callback for the gallery item; opens gallery
     *
     * @param requestCode request code
     */
    private void onGalleryFallback(int requestCode) {
        openGallery();
    }

    /**
     * Storage permission callback for other items; opens gallery
     *
     * @param requestCode request code
     */
    private void onGalleryRetry(int requestCode) {
        openGallery();
    }

    /**
     * opens camera for profile image capture
     */
    private void openCamera() {
        // Nothing happens when no app handles image capture. When the file cannot be created, the
        // generic error shows.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                AppHelper.showGenericError(activity);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The capture file is shared with the camera app as a content URI through
                // FileProvider under the app's provider authority.
                Uri photoURI = FileProvider.getUriForFile(activity,
                        "com.brimenia.myaccount", photoFile);
                // With EXTRA_OUTPUT the camera writes the full image into that file, so
                // onActivityResult reads it from imagePath rather than from the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, IMAGE_REQUEST_CAMERA);
            }
        }
    }

    /**
     * Creates image file for the camera capture
     *
     * @return File created
     * @throws IOException exception
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // File.createTempFile adds a unique number between the prefix and the suffix. That gives
        // names like JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg in the app's external Pictures folder, so
        // two captures in the same second do not collide.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the path to decode the captured image later
        imagePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Opens gallery to pick image
     */
    private void openGallery() {
        Intent intent;
        // Up to KitKat the picker asks for openable images with ACTION_GET_CONTENT; later versions
        // pick from the external images store. Both return under the gallery request code.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            return;
        }
        startActivityForResult(intent, IMAGE_REQUEST_GALLERY);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored without a message.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            if (requestCode == IMAGE_REQUEST_CAMERA) {
                // Decodes the file the camera wrote as a sampled bitmap, then rotates it to its
                // stored orientation.
                bitmap = ImageUtils.correctImageOrientation(imagePath, ImageUtils.decodeSampledBitmap(imagePath));
                EventLogger.logEvent("ProfileFragment", "update_profile_image_camera");
            } else if (requestCode == IMAGE_REQUEST_GALLERY) {
                Uri selectedImage = data.getData();
                try {
                    Uri sourceUri;
                    // URIs from that photos provider are turned into a file path by
                    // getPathFromStreamUri. Other URIs map to a real file path, falling back to
                    // the URI's own path when none is found. The local imagePath here is not the
                    // field.
                    if (ImageUtils.isGooglePhotosUri(selectedImage)) {
                        String sourceFilePath = ImageUtils.getPathFromStreamUri(activity, selectedImage);
                        String selectedPath = "file://" + sourceFilePath;
                        sourceUri = Uri.parse(selectedPath);
                    } else {
                        String selectedImageUriPath = selectedImage.getPath();
                        String imagePath = ImageUtils.getRealPathFromUri(activity, selectedImage);
                        if (imagePath == null) {
                            sourceUri = Uri.parse(selectedImageUriPath);
                        } else {
                            String selectedImagePath = "file://" + imagePath;
                            sourceUri = Uri.parse(selectedImagePath);
                        }
                    }
                    bitmap = ImageUtils.correctImageOrientation(sourceUri.getPath(), ImageUtils.decodeSampledBitmap(sourceUri.getPath()));
                    EventLogger.logEvent("ProfileFragment", "update_profile_image_gallery");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A picture that could not be read is neither shown nor uploaded.
            if (bitmap == null) {
                AppHelper.showGenericError(activity);
                return;
            }
            // The new picture is shown on screen before the upload is sent.
            profileImage.setImageBitmap(bitmap);

            AppHelper.uploadProfilePicture(activity, bitmap, TAG_NETWORK_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A grant for the camera code opens the camera and
        // returns, a grant for the gallery code opens the gallery, and a denial or any other code
        // does nothing.
        if (requestCode == IMAGE_REQUEST_CAMERA && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
            EventLogger.logEvent("ProfileFragment", "update_profile_image_camera");
            return;
        }
        if (requestCode == IMAGE_REQUEST_GALLERY && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
            EventLogger.logEvent("ProfileFragment", "update_profile_image_gallery");
        }
    }

    /**
     * on email dealer button clicked
     * opens applicable clients available on phone
     *
     * @param view view
     */
    private void onEmailDealerClick(View view) {
        emailDealer();
    }


    /**
     * Emails dealer
     */
    private void emailDealer() {
        EventLogger.logEvent("ProfileFragment", "dealer_email");

        // The MIME type and the recipient come from string resources. The chooser lists the apps
        // that accept the send intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(activity.getString(R.string.email_type));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getString(R.string.dealer_email)});

        try {
            activity.startActivity(Intent.createChooser(intent, getActivity().getString(R.string.email_chooser_message)));
        } catch (ActivityNotFoundException ex) {
            // When no app can take the intent, a short Snackbar in the content view shows the
            // email error instead.
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.email_error), Snackbar.LENGTH_SHORT)
                    .show();

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored before inflating. The save item starts hidden and appears only after an edit.
        this.menu = menu;
        inflater.inflate(R.menu.menu_profile, menu);
        menu.findItem(R.id.action_save).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // An item id of 0 is compared with the state index and an id of 1 with the country index;
        // any other id does nothing.
        if (id == 0) {
            if (position != profile.getPrimaryAddress().getStateIndex()) {
                menu.findItem(R.id.action_save).setVisible(true);
            }
        }
        if (id == 1) {
            if (position != profile.getPrimaryAddress().getCountryIndex()) {
                menu.findItem(R.id.action_save).setVisible(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Date picker onclick listener
     *
     * @param view view
     */
    private void showDatePicker(View view) {

        // Opens at year, month and day, which bindProfile set to today. Picking a date does not
        // update them, so the dialog opens at that same date every time.
        DatePickerDialog dialog = new DatePickerDialog(activity,
                dateSetListener,
                year, month, day);
        dialog.show();
    }
}
