/*
 * Builds one process-wide set of repositories: the constructor creates every repository first,
 * then loads them in a fixed order. The flow repository is created and loaded only when the system
 * properties do not report media-catcher-only mode. After loading, the favorites are seeded with
 * the default device when exactly one device is visible and no favorite exists. Callers reach the
 * repositories through getInstance and the getters.
 */
package com.galretia.persistentmodel;

import com.galretia.security.PasswordRepository;
import com.galretia.utils.SystemProperties;

public final class AllRepositories {
    private DataSourceRepository dataSourceRepository = null;
    private TransformerRepository transformerRepository = null;
    private OutputRepository outputRepository = null;
    private FlowRepository flowRepository = null;
    private DeviceRepository deviceRepository = null;
    private PasswordRepository passwordRepository = null;
    private FavoriteDeviceRepository favoriteDeviceRepository = null;
    /**
     * A second FavoriteDeviceRepository, read from its own "externalplayerdevicerepository.xml"
     * file under the config path.
     */
    private FavoriteDeviceRepository favoritePlayerDeviceRepository = null;
    private TransportRepository transportRepository = null;

    /**
     * Assigned only when the constructor returns.
     */
    private static AllRepositories theInstance = null;

    private AllRepositories() {
        this.dataSourceRepository = new DataSourceRepository();
        this.transformerRepository = new TransformerRepository();
        this.outputRepository = new OutputRepository();
        // In media-catcher-only mode flowRepository stays null, so getFlowRepository can return
        // null and changeLanguage checks for it.
        if (!SystemProperties.getInstance().isMediaCatcherOnly()) {
            this.flowRepository = new FlowRepository();
        }
        this.deviceRepository = new DeviceRepository();
        this.passwordRepository = new PasswordRepository();
        // Repositories that need the others get this object directly, because theInstance is still
        // null while the constructor runs.
        this.favoriteDeviceRepository = new FavoriteDeviceRepository(this);
        this.favoritePlayerDeviceRepository = new FavoriteDeviceRepository(this, SystemProperties.getInstance().getConfigPath() + "externalplayerdevicerepository.xml");
        this.transportRepository = new TransportRepository();
        // Loading starts only after every repository object exists.
        this.dataSourceRepository.loadRepository();
        this.transformerRepository.loadRepository();
        this.outputRepository.loadRepository();
        if (!SystemProperties.getInstance().isMediaCatcherOnly()) {
            this.flowRepository.loadRepository();
        }
        this.transportRepository.loadRepository();
        this.deviceRepository.loadRepository();
        // The device repository is loaded twice: first from its default file, then from
        // "devicerepository_internal.xml" with the flag set to true.
        this.deviceRepository.loadRepository("devicerepository_internal.xml", true);
        this.passwordRepository.loadRepository();
        this.favoriteDeviceRepository.loadRepository();
        // Ensure that if only 1 device is displayed, then it is set as favorite
        if ((this.deviceRepository.getVisibleCount() == 1) && (this.favoriteDeviceRepository.getVisibleCount() == 0)) {
            // setId loads the defaults of the default device and clears the id if no device format
            // matches, so only a resolved device is added and saved.
            DeviceInstance pDevice = new DeviceInstance(this);
            pDevice.setId(this.deviceRepository.getDefaultDeviceId());
            if (pDevice.getId() != null) {
                this.favoriteDeviceRepository.add(pDevice);
                this.favoriteDeviceRepository.save();
            }
        }
        // The favoriteDeviceRepository is loaded and updated before this one.
        this.favoritePlayerDeviceRepository.loadRepository();
    }

    /**
     * Builds the instance lazily on the first call, so that call does all the repository creation
     * and loading.
     */
    public static AllRepositories getInstance() {
        if (theInstance == null) {
            theInstance = new AllRepositories();
        }
        return theInstance;
    }

    public DataSourceRepository getDataSourceRepository() {
        return this.dataSourceRepository;
    }

    public OutputRepository getOutputRepository() {
        return this.outputRepository;
    }

    public TransformerRepository getTransformerRepository() {
        return this.transformerRepository;
    }

    public FlowRepository getFlowRepository() {
        // Null in media-catcher-only mode.
        return this.flowRepository;
    }

    public DeviceRepository getDeviceRepository() {
        return this.deviceRepository;
    }

    public PasswordRepository getPasswordRepository() {
        return this.passwordRepository;
    }

    public FavoriteDeviceRepository getFavoriteDeviceRepository() {
        return this.favoriteDeviceRepository;
    }

    public TransportRepository getTransportRepository() {
        return this.transportRepository;
    }

    public FavoriteDeviceRepository getFavoritePlayerDeviceRepository() {
        return favoritePlayerDeviceRepository;
    }

    /**
     * Only the flow repository is told about a language change, and only when it exists.
     */
    public void changeLanguage() {
        if (this.flowRepository != null) {
            this.flowRepository.changeLanguage();
        }
    }
}
