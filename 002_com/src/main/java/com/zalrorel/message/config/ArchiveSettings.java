package com.zalrorel.message.config;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.ArchiveRequest;
import com.zalrorel.message.Credentials;
import com.zalrorel.message.PdfSettings;
import com.zalrorel.message.PollSettings;
import com.zalrorel.message.filter.ConversionOptions;
import com.zalrorel.viperclients.common.TimeoutSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.SortedMap;

public class ArchiveSettings {
	private ArchiveSettings() {}

	/**
	 * Creates new default application config.
	 * @return application settings
	 */
	public static AppConfig createDefaultSettings() {
		AppConfig settings = new AppConfig();
		settings.setReceiverID("0_0");	//$NON-NLS-1$
		settings.setDontAskPasswd(true);
		settings.setIgnoreGSErr(false);
		TimeoutSettings timeoutSettings = settings.getTimeoutSettings();
		timeoutSettings.setConnectTimeout(60000);
		timeoutSettings.setReadTimeout(300000);
		settings.getArchive().getMailSettings().setExportArchives(false);
		settings.getPrintSettings().setUseText(false);
		settings.getHtmlSettings().setUseHtml(false);
		PdfSettings pdf2PsSettings = settings.getPdfSettings();
		pdf2PsSettings.setUsePdf(true);
		pdf2PsSettings.setConvertPdfAttachments(false);
		pdf2PsSettings.setSendPdfDirectly(true);
		settings.getPageRange().setPageSplit(false);
		return settings;
	}

	/**
	 * Creates new application config from archive configuration.
	 * @param t16Settings parsed archive configuration
	 * @return application settings
	 */
	public static AppConfig createSettings(ArchiveConfig t16Settings) {
		return createSettings(t16Settings.getSender(), t16Settings.getInputFolder(), t16Settings.getLogsFolder());
	}

	/**
	 * Creates new application config from the archive configuration values.
	 * @param sender sender ID, or null for none
	 * @param inputFolder input folder of the sender
	 * @param logsFolder log folder
	 * @return application settings
	 */
	public static AppConfig createSettings(String sender, String inputFolder, String logsFolder) {
		AppConfig settings = createDefaultSettings();
		
		PollSettings pollSettings = settings.getPoll();
		pollSettings.setRunAt(false);
		pollSettings.setRunEvery(true);
		pollSettings.setPollInterval(3600000);
		settings.setLogPath(logsFolder);

		if (sender != null) {
			ArchiveRequest senderDesc = new ArchiveRequest(sender, inputFolder);
			settings.setSenders(new ArrayList<>(Collections.singleton(senderDesc)));
	
			final int senderIdDelimIdx = sender.indexOf('_');
			if (senderIdDelimIdx != -1) {
				final String prefix = sender.substring(0, senderIdDelimIdx);
			
				String gatewayUrl = GatewayUrls.getGatewayUrl(prefix);
				if (gatewayUrl == null)
					gatewayUrl = "http://";
				
				Credentials gatewayCredentials = new Credentials();
				gatewayCredentials.setUsername(prefix);
				gatewayCredentials.setPassword(gatewayUrl);
				settings.getGateways().clear();
				settings.getGateways().put(gatewayCredentials.getUsername(), gatewayCredentials);
	
				ConversionOptions target = new ConversionOptions(gatewayCredentials.getUsername());
				String prefixVal = ""; //$NON-NLS-1$
				for (int i = 0; i < AppConfig.FORMATS.length; ++i) {
					final String key = AppConfig.FORMATS[i];
					target.setActive(key, key.equals("PS") || key.equals("PDF")); //$NON-NLS-1$ //$NON-NLS-2$
					target.setPrefix(key, prefixVal);
					target.setSuffix(key, AppConfig.EXTENSIONS[i]);
				}
	
				SortedMap<String, ConversionOptions> namingMap = settings.getNamingMap();
				namingMap.clear();
				namingMap.put(target.getName(), target);
			}
		}
		
		return settings;
	}
}
