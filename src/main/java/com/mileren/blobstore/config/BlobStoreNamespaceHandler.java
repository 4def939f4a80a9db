package com.mileren.blobstore.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class BlobStoreNamespaceHandler
		extends NamespaceHandlerSupport {

	@Override
	public void init() {
		// Maps the blob-store element of this XML namespace to the parser that builds the factory
		// bean definition.
		registerBeanDefinitionParser("sandisk-blob-store",
				new SanDiskBlobStoreBeanDefinitionParser());
	}
}
