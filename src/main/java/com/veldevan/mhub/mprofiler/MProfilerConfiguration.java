package com.veldevan.mhub.mprofiler;

import android.text.TextUtils;

/**
 * Class used to handle mProfilerConfiguration data
 *
 */
public class MProfilerConfiguration {
	/**
	 * Immutable once built. Only package code can read the values, through the getters.
	 */
	private String serviceURL;
	private String serviceProvider;
	private String apiKey;
	private String wpiURL;
	private String wpiUser;
	private String wpiPassword;
	private String templateID;

	/**
	 * Private, so instances come only from Builder.build().
	 */
	private MProfilerConfiguration(String serviceURL, String serviceProvider, String apiKey, String wpiURL, String wpiUser, String wpiPassword, String templateID) {
		this.serviceURL = serviceURL;
		this.serviceProvider = serviceProvider;
		this.apiKey = apiKey;
		this.wpiURL = wpiURL;
		this.wpiUser = wpiUser;
		this.wpiPassword = wpiPassword;
		this.templateID = templateID;
	}

	/**
	 * @return The service URL associated with the MProfilerConfiguration.
	 */
	String getServiceURL() {
		return serviceURL;
	}

	/**
	 * @return The service provider name associated with the MProfilerConfiguration.
	 */
	String getServiceProvider() {
		return serviceProvider;
	}

	/**
	 * @return The API key associated with the MProfilerConfiguration.
	 */
	String getApiKey() {
		return apiKey;
	}

	/**
	 * @return The WPI URL associated with the MProfilerConfiguration.
	 */
	String getWpiURL() {
		return wpiURL;
	}

	/**
	 * @return The WPI User Name associated with the MProfilerConfiguration.
	 */
	String getWpiUser() {
		return wpiUser;
	}

	/**
	 * @return The WPI Passwords associated with the MProfilerConfiguration.
	 */
	String getWpiPassword() {
		return wpiPassword;
	}

	/**
	 * @return The Template ID associated with the MProfilerConfiguration.
	 */
	String getTemplateID() {
		return templateID;
	}

	/**
	 * Builder that rejects null or empty arguments.
	 * 	
	 */
	public static class Builder {
		private String serviceURL;
		private String serviceProvider;
		private String apiKey;
		private String wpiURL;
		private String wpiUser;
		private String wpiPassword;
		private String templateID;

		/**
		 * Sets the serviceUrl for this configuration object.
		 * 		 
		 * @param serviceURL The service URL to set for this configuration.
		 */
		public Builder serviceURL(String serviceURL) {
			// TextUtils.isEmpty catches null and "", but a whitespace-only value passes. The check
			// throws before assignment, so a rejected call keeps the previous value. Every setter
			// below follows the same rule.
			if (TextUtils.isEmpty(serviceURL)) {
				throw new IllegalArgumentException("serviceURL argument must not be null or empty");
			}

			this.serviceURL = serviceURL;

			return this;
		}

		/**
		 * Sets the serviceProvider for this configuration object.
		 *		 
		 * @param serviceProvider The service provider name to set for this configuration.
		 * @return This Builder instance to allow chaining of calls to methods of this class.
		 */
		public Builder serviceProvider(String serviceProvider) {
			if (TextUtils.isEmpty(serviceProvider)) {
				throw new IllegalArgumentException("serviceProvider argument must not be null or empty");
			}

			this.serviceProvider = serviceProvider;

			return this;
		}

		/**
		 * Sets the apiKey for this configuration object.
		 * 		 
		 * @param apiKey The service API key to set for this configuration.
		 */
		public Builder apiKey(String apiKey) {
			if (TextUtils.isEmpty(apiKey)) {
				throw new IllegalArgumentException("apiKey argument must not be null or empty");
			}

			this.apiKey = apiKey;

			return this;
		}

		/**
		 * Sets the wpiURL for this configuration object.
		 * 		 
		 * @param wpiURL The WPI service URL to set for this configuration.
		 */
		public Builder wpiURL(String wpiURL) {
			if (TextUtils.isEmpty(wpiURL)) {
				throw new IllegalArgumentException("wpiURL argument must not be null or empty");
			}

			this.wpiURL = wpiURL;
			return this;
		}

		/**
		 * Sets the wpiUser for this configuration object.
		 * 		 
		 * @param wpiUser The WPI UserName to set for this configuration.
		 */
		public Builder wpiUser(String wpiUser) {
			if (TextUtils.isEmpty(wpiUser)) {
				throw new IllegalArgumentException("wpiUser argument must not be null or empty");
			}

			this.wpiUser = wpiUser;

			return this;
		}

		/**
		 * Sets the wpiPassword for this configuration object.
		 * 		 
		 * @param wpiPassword The WPI Password to set for this configuration.
		 */
		public Builder wpiPassword(String wpiPassword) {
			if (TextUtils.isEmpty(wpiPassword)) {
				throw new IllegalArgumentException("wpiPassword argument must not be null or empty");
			}

			this.wpiPassword = wpiPassword;

			return this;
		}

		/**
		 * Sets the templateID for this configuration object.
		 * 		 
		 * @param templateID The Template ID to set for this configuration.
		 */
		public Builder templateID(String templateID) {
			if (TextUtils.isEmpty(templateID)) {
				throw new IllegalArgumentException("templateID argument must not be null or empty");
			}

			this.templateID = templateID;

			return this;
		}

		/**
		 * build() does not check that each setter was called. Any field never set stays null in
		 * the result.
		 */
		public MProfilerConfiguration build() {

			return new MProfilerConfiguration(serviceURL, serviceProvider, apiKey, wpiURL, wpiUser, wpiPassword, templateID);
		}
	}
}
