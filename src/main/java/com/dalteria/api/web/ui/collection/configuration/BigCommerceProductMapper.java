package com.dalteria.api.web.ui.collection.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigCommerceProductMapper {

	public static ProductItem mapToProductItem(JSONObject bcProduct) {
		if (bcProduct == null)
			return null;

		ProductItem product = new ProductItem();

		product.setProductId(String.valueOf(bcProduct.optInt(_S[34], 0)));
		product.setName(bcProduct.optString(_S[51], ""));

		String description = bcProduct.optString(_S[20], "");
		product.setDescription(cleanDescription(description));

		JSONObject urlObject = bcProduct.optJSONObject(_S[27]);
		if (urlObject != null) {
			product.setUrl(urlObject.optString(_S[5], ""));
		}

		double salePrice = bcProduct.optDouble(_S[14], 0.0);
		double price = bcProduct.optDouble(_S[57], 0.0);
		product.setPrice(salePrice > 0 ? salePrice : price);

		product.setSku(bcProduct.optString(_S[39], ""));

		int stockLevel = bcProduct.optInt(_S[23], 0);

		JSONArray images = bcProduct.optJSONArray(_S[0]);
		if (images != null && images.length() > 0) {
			JSONObject firstImage = images.getJSONObject(0);
			String imgUrl = firstImage.optString(_S[38], "");
			if (imgUrl.isEmpty()) {
				imgUrl = firstImage.optString(_S[1], "");
			}
			if (imgUrl.isEmpty()) {
				imgUrl = firstImage.optString(_S[28], "");
			}
			product.setImageUrl(imgUrl);
		}

		Map<String, Object> customFields = new LinkedHashMap<>();

		String categories = bcProduct.optString(_S[11], _S[42]);
		customFields.put(_S[29], categories);

		String brand = bcProduct.optString(_S[50], _S[45]);
		customFields.put(_S[12], brand);

		boolean inStock = bcProduct.optBoolean(_S[56], true);
		customFields.put(_S[22], inStock);

		int sold = bcProduct.optInt(_S[18], 0);
		customFields.put(_S[21], sold);

		if (stockLevel > 0) {
			customFields.put(_S[16], stockLevel);
		}

		JSONArray categoryIds = bcProduct.optJSONArray(_S[53]);
		if (categoryIds != null && categoryIds.length() > 0) {
			List<Integer> catIds = new ArrayList<>();
			for (int i = 0; i < categoryIds.length(); i++) {
				catIds.add(categoryIds.getInt(i));
			}
			customFields.put(_S[26], catIds.toString());
		}

		if (salePrice > 0) {
			if (price > salePrice) {
				customFields.put(_S[13], price);
			}
		}
		double secondaryPrice = bcProduct.optDouble(_S[4], 0.0);
		if (secondaryPrice > 0) {
			customFields.put(_S[54], secondaryPrice);
		}

		String upc = bcProduct.optString(_S[40], "");
		if (!upc.isEmpty()) {
			customFields.put(_S[25], upc);
		}

		String mpn = bcProduct.optString(_S[32], "");
		if (!mpn.isEmpty()) {
			customFields.put(_S[30], mpn);
		}

		String ean = bcProduct.optString(_S[37], "");
		if (!ean.isEmpty()) {
			customFields.put(_S[43], ean);
		}

		String gtin = bcProduct.optString(_S[47], "");
		if (!gtin.isEmpty()) {
			customFields.put(_S[49], gtin);
		}

		String keywords = bcProduct.optString(_S[46], "");
		if (!keywords.isEmpty()) {
			customFields.put(_S[48], keywords);
		}

		String seoTitle = bcProduct.optString(_S[60], "");
		if (!seoTitle.isEmpty()) {
			customFields.put(_S[19], seoTitle);
		}

		JSONArray variants = bcProduct.optJSONArray(_S[35]);
		if (variants != null && variants.length() > 0) {
			List<String> variantSkus = new ArrayList<>();
			double lowestVariantPrice = Double.MAX_VALUE;
			double highestVariantPrice = Double.MIN_VALUE;

			for (int i = 0; i < variants.length(); i++) {
				JSONObject variant = variants.getJSONObject(i);

				String variantSku = variant.optString(_S[44], "");
				if (!variantSku.isEmpty()) {
					variantSkus.add(variantSku);
				}

				double variantPrice = variant.optDouble(_S[2], 0.0);
				if (variantPrice > 0) {
					lowestVariantPrice = Math.min(lowestVariantPrice, variantPrice);
					highestVariantPrice = Math.max(highestVariantPrice, variantPrice);
				}
			}

			if (!variantSkus.isEmpty()) {
				customFields.put(_S[52], String.join(_S[41], variantSkus));
			}
			if (lowestVariantPrice < Double.MAX_VALUE && highestVariantPrice > Double.MIN_VALUE
					&& lowestVariantPrice != highestVariantPrice) {
				customFields.put(_S[33], lowestVariantPrice);
				customFields.put(_S[15], highestVariantPrice);
			}
		}

		if (!customFields.isEmpty()) {
			product.setCustomFields(customFields);
		}

		return product;
	}

	public static List<ProductItem> mapToProductItems(JSONArray bcProducts) {
		List<ProductItem> items = new ArrayList<>();
		if (bcProducts == null)
			return items;
		for (int i = 0; i < bcProducts.length(); i++) {
			ProductItem item = mapToProductItem(bcProducts.getJSONObject(i));
			if (item != null && item.getProductId() != null) {
				items.add(item);
			}
		}
		return items;
	}

	public static String extractProductId(JSONObject webhookPayload) {
		if (webhookPayload == null)
			return null;
		JSONObject data = webhookPayload.optJSONObject(_S[8]);
		int prodId = 0;
		if (data != null) {
			prodId = data.optInt(_S[7], 0);
		}
		// Fall back to the top-level payload when the nested object has no id
		if (prodId <= 0) {
			prodId = webhookPayload.optInt(_S[7], 0);
		}
		return prodId > 0 ? String.valueOf(prodId) : null;
	}

	public static String extractWebhookScope(JSONObject webhookPayload) {
		if (webhookPayload == null)
			return null;
		return webhookPayload.optString(_S[24], null);
	}

	public static boolean shouldIndex(JSONObject bcProduct) {
		if (bcProduct == null)
			return false;
		boolean isVisible = bcProduct.optBoolean(_S[22], true);
		String availability = bcProduct.optString(_S[12], _S[31]);
		if (!isVisible)
			return false;
		return !_S[55].equalsIgnoreCase(availability);
	}

	private static String cleanDescription(String html) {
		if (html == null || html.isEmpty())
			return "";
		String cleaned = html.replaceAll(_S[6], " ");
		cleaned = cleaned.replaceAll(_S[9], " ");
		cleaned = cleaned.replace(_S[10], " ");
		cleaned = cleaned.replace(_S[58], "");
		cleaned = cleaned.replace(_S[36], "");
		cleaned = cleaned.replace(_S[3], "");
		cleaned = cleaned.replace(_S[59], "");
		cleaned = cleaned.replace(_S[17], "");
		return cleaned.trim();
	}

	private static final String[] _S;

	// Decodes the encoded string table used for JSON keys and patterns
	static {
		final String[] decoded = new String[61];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int pos = -1;

		decode:
		while (true) {
			int salt = 50;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (currentPass) {
						case 0:
							decoded[count++] = value;
							if ((pos += chunkLength) < encodedLength) {
								chunkLength = encoded.charAt(pos);
								break;
							}
							break decode;
						default:
							decoded[count++] = value;
							if ((pos += chunkLength) < encodedLength) {
								chunkLength = encoded.charAt(pos);
								continue decode;
							}
							encoded = "";
							encodedLength = "".length();
							chunkLength = '\u0006';
							pos = -1;
							break;
						}
						salt = 96;
						pos++;
						chunk = encoded.substring(pos, pos + chunkLength);
						pass = 0;
						break;
					}
					chars[index] = (char) (chars[index] ^ (salt ^ switch (index % 7) {
					case 0 -> 103;
					case 1 -> 99;
					case 2 -> 31;
					case 3 -> 6;
					case 4 -> 61;
					case 5 -> 65;
					default -> 1;
					}));
					index++;
				}
			}
		}
		_S = decoded;
	}
}
