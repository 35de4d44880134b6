package com.galretia.userinterface.medialibs.mediainfo;

import com.galretia.persistentmodel.medias.MP3MediaReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public final class MediaTagsEditor extends Composite
{
	private final static int STYLETEXT = SWT.NONE;
	
	private Vector<MediaReference>	medias			= null;

	private DDCLabel titleText;
	private DDCLabel artistText;
	private DDCLabel albumText;
	private DDCLabel tracknumText;
	private DDCLabel genreText;
	private String							artist			= "";
	private String							album			= "";
	private String							title			= "";


	/**
	 * Constructor
	 */
	public MediaTagsEditor(Composite aParentComp, int aStyle)
	{
		super(aParentComp, aStyle);

		Skinner.getInstance().skinThis(".mediadetails", this);

		{
			GridLayout 	aGridLayout = new GridLayout(1,false);
			aGridLayout.marginWidth = 0;
			aGridLayout.marginHeight = 0;
			aGridLayout.verticalSpacing = 0;
			this.setLayout(aGridLayout);
		}
	}

	/**
	 * When the set of selected <code>MediaReference</code>s changes,
	 * we need to recreate the tag labels
	 */
	public void setMedias(Vector<MediaReference> medias)
	{
		this.medias = medias;
		// Old labels are disposed before rebuilding, so repeated calls do not stack them.
		for (Control child : getChildren())
			child.dispose();
		createUI();
	}

	private void createUI()
	{
		// Requires at least one media: an empty vector would reach createMultipleMedia and fail on
		// get(0). Only a single media goes to the single-media view.
		if(medias.size()==1)
			createSingleMedia(this);
		else
			createMultipleMedia(this);
		layout();
	}

	/**
	 * @param aComp
	 */
	private void createSingleMedia(Composite aComp)
	{
		// One item selected, all data are displayed in the corresponding UI element
		MediaReference media = medias.get(0);

		titleText = new DDCLabel(aComp, STYLETEXT);
		Skinner.getInstance().skinThis(".grayedbold", titleText);
		titleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		// title, artist and album may become null here when the media lacks them.
		title = media.getTitle();
		if (media.getTitle() != null) {
			// For example, "R&B" is set as "R&&B" so that it displays as "R&B". The title field
			// keeps the raw value.
			String tTitle = title.replace("&","&&");  // Widget doesn't display "&" by itself
			titleText.setText(tTitle);
		}

		artistText = new DDCLabel(aComp, STYLETEXT);
		Skinner.getInstance().skinThis(".grayedsmall", artistText);
		artistText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		artist = media.getArtist();
		if (media.getArtist() != null)
			artistText.setText(artist);

		albumText = new DDCLabel(aComp, STYLETEXT);
		Skinner.getInstance().skinThis(".grayedsmall", albumText);
		albumText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		album = media.getAlbum();
		if (media.getAlbum() != null)
			albumText.setText(album);

		genreText = new DDCLabel(aComp, STYLETEXT);
		Skinner.getInstance().skinThis(".grayedsmall", genreText);
		genreText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		if (media.getGenre() != null) {
			genreText.setText(media.getGenre());
		}

		// A track number of 0 or less gets no label at all.
		if (media.getTrackNum() > 0) {
			tracknumText = new DDCLabel(aComp, STYLETEXT);
			Skinner.getInstance().skinThis(".grayedsmall", tracknumText);
			tracknumText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
			tracknumText.setText(LocaleMessageManager.getInstance().getMessage("$ui.TrackNumHeader") + ": " + String.valueOf(media.getTrackNum()));
		}
	}

	/**
	 * @param aComp
	 */
	private void createMultipleMedia(Composite aComp)
	{
		// Several items selected, get the common criteria for tags
		createArtistCombo(aComp, false); // artist variable gets set
		createAlbumCombo(aComp, false); // album variable gets set
		createGenreCombo(aComp, false);
	}

	/**
	 * Write the <code>artist</code> tag if it's common to all the <code>MediaReferences</code>
	 * in the <code>medias</code> collection
	 */
	private void createArtistCombo(Composite aComp, boolean editable)
	{
		// Get the common criteria for tags
		String common = "";
		Vector<String> artists = new Vector<String>();

		// Get first item
		String album1 = medias.get(0).getArtist(); if (album1 == null) album1 = "";
		// Always true when called from createUI, since a single media goes to createSingleMedia.
		if (medias.size() > 1) {
			for (MediaReference mr : medias)
			{
				String album2 = mr.getArtist();
				if (album2 != null)
				{
					// Null artists are skipped and do not break the match. For example, "A", null,
					// "A" gives "A", while "A", "B" gives an empty label. The first media is
					// compared with itself.
					if (album2.compareTo(album1) != 0) album1 = ""; // No common field

					if (album2.equals("") == false && artists.contains(album2) == false)
						artists.add(album2);
				}
			}
			// We set the common artist
			artistText = new DDCLabel(aComp, STYLETEXT);
			Skinner.getInstance().skinThis(".grayed", artistText);
			artistText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

			common = album1;

			// common should be present by second criteria test but we check...
			if (common != null)
			{
				artistText.setText(common);
				this.artist = common;
			}
		}
	}

	/**
	 * Write the <code>album</code> tag if it's common to all the <code>MediaReferences</code>
	 * in the <code>medias</code> collection
	 */
	private void createAlbumCombo(Composite aComp, boolean editable)
	{
		// Get the common criteria for tags
		String common = "";
		Vector<String> albums = new Vector<String>();

		// Get first item
		String album1 = medias.get(0).getAlbum(); if (album1 == null) album1 = "";
		if (medias.size() > 1) {
			for (MediaReference mr : medias)
			{
				String album2 = mr.getAlbum();
				if (album2 != null)
				{
					// Same rule as for artists: a null album is ignored, and any differing value
					// clears the common album.
					if (album2.compareTo(album1) != 0) album1 = ""; // No common field

					if (album2.equals("") == false && albums.contains(album2) == false)
						albums.add(album2);
				}
			}
			// We set the common album
			albumText = new DDCLabel(aComp, STYLETEXT);
			Skinner.getInstance().skinThis(".grayed", albumText);
			albumText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

			common = album1;

			// common should be present by second criteria test but we check...
			if (common != null)
			{
				albumText.setText(common);
				this.album = common;
			}
		}
	}

	/**
	 * Write the <code>genre</code> tag if it's common to all the <code>MediaReferences</code>
	 * in the <code>medias</code> collection
	 */
	private void createGenreCombo(Composite aComp, boolean editable)
	{
		// Set an initial vector with the static list of genres
		String[] genres = MP3MediaReference.GENRES;
		Vector<String> combodata = new Vector<String>();
		for (int i = 0; i < genres.length; i++)
		{
			if (combodata.contains(genres[i]) == false)
				combodata.add(genres[i]);
		}

		// Get the common criteria for tags
		String common = "";

		// Get first item
		String genre1 = medias.get(0).getGenre(); if (genre1 == null) genre1 = "";

		if (medias.size() > 1) {
			for (MediaReference mr : medias)
			{
				String genre2 = mr.getGenre();
				if (genre2 != null)
				{
					if (genre2 != null && genre2.compareTo(genre1) != 0) genre1 = ""; // No common field

					if (genre2.equals("") == false && combodata.contains(genre2) == false)
						combodata.add(genre2);
				}
			}
		}
		// Unlike artist and album, the genre label is created outside the size check.
		common = genre1;

		// We set the common genre
		genreText = new DDCLabel(aComp, STYLETEXT);
		Skinner.getInstance().skinThis(".grayed", genreText);
		genreText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		// common should be present by second criteria test but we check...
		if (common != null)
		{
			genreText.setText(common);
		}
	}

	/**
	 * These return what the last build stored: "" before any build, the raw and possibly null
	 * values for one media, and the common value or "" for several.
	 */
	public String getAlbum() {return album;}
	public String getArtist() {return artist;}
	public String getTitle() {return title;}

}
