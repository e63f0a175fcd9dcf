package com.zalrorel.message.converters;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.ArchiveRequest;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.filter.ConversionOptions;
import com.zalrorel.message.filter.DocumentFilter;
import com.zalrorel.message.files.FileUtils;
import com.zalrorel.message.files.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseConverter implements MessageConverter {
	protected MessageMainFrame reporter;
	
	protected BaseConverter(MessageMainFrame reporter) {
		this.reporter = reporter;
	}

	@Override
	public ConvertedFiles convert(AppConfig config, ArchiveRequest request) throws IOException {
		ConvertedFiles result = new ConvertedFiles();
		ConversionRequest conversionRequest = new ConversionRequest(config);
		File source = new File(request.folder);
		
		ArrayList<File[]> filesToEncrypt = new ArrayList<>();
		ArrayList<ConversionOptions> encryptionSettings = new ArrayList<>();
		for (ConversionOptions options: config.getNamingMap().values()) {
			File[] files = findFiles(options, source, config.isSpoolDirHasSubdirs());
	
			if (files != null && files.length != 0) {
				filesToEncrypt.add(files);
				encryptionSettings.add(options);
			}
		}

		for (int i = 0; i < filesToEncrypt.size(); i++) {
			File[] files = filesToEncrypt.get(i);
			ConversionOptions options = encryptionSettings.get(i);

			if (!config.getGateways().containsKey(options.getName())) {
				reporter.logActivityError(MessageFormatter.formatMessage("Unknown_gateway_", options.getName())); //$NON-NLS-1$
				continue;
			}

			configureOutput(options, conversionRequest);
			for (File element : files) {
				reporter.setOperationStatus(MessageFormatter.formatMessage(" frame_Status1", element.getName()), ""); //$NON-NLS-1$ //$NON-NLS-2$

				if (FileUtils.skipLockedFile(element, reporter))
					continue;

				convertFile(element, result, conversionRequest);
			}
		}
		
		return result; 
	}
	
	protected void configureOutput(ConversionOptions options, ConversionRequest conversionRequest) {
		conversionRequest.inputPrefix = options.getPrefix(getPrimaryType());
		conversionRequest.inputSuffix = options.getSuffix(getPrimaryType());
		if (options.isActive(getSecondaryType())) {
			conversionRequest.outputPrefix = options.getPrefix(getSecondaryType());
			conversionRequest.outputSuffix = options.getSuffix(getSecondaryType());
		} else {
			conversionRequest.outputPrefix = "internal_" + options.getName() + "_"; //$NON-NLS-1$ //$NON-NLS-2$
			conversionRequest.outputSuffix = getInternalName() + "_internal"; //$NON-NLS-1$
		}
	}

	protected File[] findFiles(ConversionOptions options, File directory, boolean directoryHasSubdirs) {
		if (options.isGatewayRemoved())
			return null;

		if (options.isActive(getPrimaryType())) {
			DocumentFilter docFilter = new DocumentFilter();
			final String prefix = options.getPrefix(getPrimaryType());
			docFilter.setPrefix(prefix);
			final String suffix = options.getSuffix(getPrimaryType());
			docFilter.setSuffix(suffix);

			if (prefix.equals("") && suffix.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				docFilter.setExcludePrefix("internal_" + options.getName() + "_"); //$NON-NLS-1$ //$NON-NLS-2$
				docFilter.setExcludeSuffix(getInternalName() + "_internal"); //$NON-NLS-1$
			}

			return FileUtils.collectDocuments(directory, directoryHasSubdirs, docFilter).files;
		}
			
		return new File[0];
	}
	
	protected abstract String getPrimaryType(); 
	
	protected abstract String getSecondaryType();

	protected abstract String getInternalName();
	
	protected abstract void convertFile(File element, ConvertedFiles result, ConversionRequest conversionRequest) throws IOException;
}
