package com.raldanor.server.pico;

import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.EC2LicenseManager;
import com.raldanor.common.license.LicenseChecker;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicenseTable;
import com.raldanor.common.license.LicenseValidator;
import com.raldanor.common.license.LicensedComponentTable;
import com.raldanor.common.license.TokenAllocationTable;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Arrays;

import org.picocontainer.MutablePicoContainer;

/**
 * Enum that helps to register licensing components in appropriate way depended
 * on the current {@link RaldaNorContext}.
 */
public enum LicensingMethod {
  /**
   * Can bind {@link LicenseManager} to {@link EC2LicenseManager}. Used on EC2
   * instances.
   */
  EC2 {

    @Override
    public boolean isValid(
        final RaldaNorContext context) {
      return context.isRunningOnEc2();
    }

    // Binds only LicenseManager. None of the LEGACY license tables are registered in this mode.
    @Override
    public void registerComponents(
        final MutablePicoContainer container) {
      container.registerComponentImplementation(LicenseManager.class,
          EC2LicenseManager.class);
    }

  },

  /**
   * Binds {@link LicenseManager} to legacy implementation,
   * {@link DefaultLicenseManager}. Always valid, so used by default.
   */
  LEGACY {

    @Override
    public boolean isValid(
        final RaldaNorContext context) {
      return true;
    }

    @Override
    public void registerComponents(
        final MutablePicoContainer container) {
      container.registerComponentImplementation(LicenseTable.class,
          LicenseTable.class);
      container.registerComponentImplementation(LicensedComponentTable.class,
          LicensedComponentTable.class);
      container.registerComponentImplementation(LicenseValidator.class,
          LicenseValidator.class);
      container.registerComponentImplementation(TokenAllocationTable.class,
          TokenAllocationTable.class);
      container.registerComponentImplementation(LicenseChecker.class,
          LicenseChecker.class);
      container.registerComponentImplementation(LicenseManager.class,
          DefaultLicenseManager.class);
    }

    // Used by the "licensing method" log line; EC2 logs under its constant name.
    @Override
    public String toString() {
      return "File based licensing using license.ef file";
    }

  };


  /**
   * Register licensing components according to
   * {@link #isValid(RaldaNorContext)} method.
   */
  public static void registerLicensingComponents(
      final MutablePicoContainer container) {
    // Getting this instance creates RaldaNorContext, so its dependencies, such as the EC2
    // detector, must already be registered.
    final RaldaNorContext context = (RaldaNorContext) container
      .getComponentInstance(RaldaNorContext.class);

    // Picks the first valid method in declaration order. EC2 must stay above LEGACY: LEGACY is
    // always valid and would otherwise always win. Because LEGACY is always valid, orElse is
    // reached only if LEGACY is removed from the enum.
    final LicensingMethod licensingMethod =
        Arrays.stream(values()).filter(m -> m.isValid(context)).findFirst()
            .orElse(LEGACY);

    getLog().info("RaldaNor uses licensing method: " + licensingMethod);
    licensingMethod.registerComponents(container);
  }

  /**
   * @return true if current method is valid in given context and should be
   *         used.
   */
  public abstract boolean isValid(RaldaNorContext context);

  /**
   * Registers components in given {@link MutablePicoContainer}.
   */
  public abstract void registerComponents(MutablePicoContainer container);

  private static Log getLog() {
    return LogFactory.getLog(LicensingMethod.class);
  }

}
