package com.zalrorel.message.config;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.ArchiveRequest;
import com.zalrorel.message.GatewayCredentials;
import com.zalrorel.message.PdfSettings;
import com.zalrorel.message.PollSettings;
import com.zalrorel.message.filter.ConversionOptions;
import com.zalrorel.viperclients.common.NetworkSettings;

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
		NetworkSettings mailSettings = settings.getMailSettings();
		mailSettings.setConnectTimeout(60000);
		mailSettings.setReadTimeout(300000);
		settings.getArchive().getSettings().setEnabled(false);
		settings.getOutput().setEnabled(false);
		settings.getFolders().setEnabled(false);
		PdfSettings pdf2PsSettings = settings.getPdf2Ps();
		pdf2PsSettings.setUsePdf(true);
		pdf2PsSettings.setConvertPdfAttachments(false);
		pdf2PsSettings.setSendPdfDirectly(true);
		settings.getPageRange().setEnabled(false);
		return settings;
	}

	/**
	 * Creates new application config from archive configuration.
	 * @param t16Settings parsed archive configuration
	 * @return application settings
	 */
	public static AppConfig createSettings(ArchiveConfig t16Settings) {
		AppConfig settings = createDefaultSettings();
		
		PollSettings pollSettings = settings.getPoll();
		pollSettings.setRunAt(false);
		pollSettings.setRunEvery(true);
		pollSettings.setPollInterval(3600000);
		settings.setLogPath(t16Settings.getLogsFolder());

		if (t16Settings.getSender() != null) {
			ArchiveRequest senderDesc = new ArchiveRequest(t16Settings.getSender(), t16Settings.getInputFolder());
			settings.setSenders(new ArrayList<>(Collections.singleton(senderDesc)));
	
			final int senderIdDelimIdx = t16Settings.getSender().indexOf('_');
			if (senderIdDelimIdx != -1) {
				final String prefix = t16Settings.getSender().substring(0, senderIdDelimIdx);
			
				String gatewayUrl = GatewayUrls.getGatewayUrl(prefix);
				if (gatewayUrl == null)
					gatewayUrl = "http://";
				
				GatewayCredentials gatewayCredentials = new GatewayCredentials();
				gatewayCredentials.setUsername(prefix);
				gatewayCredentials.setPassword(gatewayUrl);
				settings.getGateways().clear();
				settings.getGateways().put(gatewayCredentials.getUsername(), gatewayCredentials);
	
				ConversionOptions target = new ConversionOptions(gatewayCredentials.getUsername());
				String prefixVal = ""; //$NON-NLS-1$
				for (int i = 0; i < AppConfig.FORMATS.length; ++i) {
					final String key = AppConfig.FORMATS[i];
					target.setEnabled(key, key.equals("PS") || key.equals("PDF")); //$NON-NLS-1$ //$NON-NLS-2$
					target.setPrefix(key, prefixVal);
					target.setSuffix(key, AppConfig.EXTENSIONS[i]);
				}
	
				SortedMap<String, ConversionOptions> namingMap = settings.getNamingMap();
				namingMap.clear();
				namingMap.put(target.getGatewayId(), target);
			}
		}
		
		return settings;
	}
}
