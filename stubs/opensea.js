// Stand-in for the OpenSea listings API on 127.0.0.1:4600, serving the listings of
// opensea-listings.json: /api/v2/listings/collection/<slug>/all answers all of them (opensea.url),
// /api/v2/orders/<chain>/seaport/listings?asset_contract_address=&token_ids= only those whose offer
// is that token of that contract (opensea.single-url).
const fs = require('fs');
const http = require('http');
const path = require('path');

const { listings } = JSON.parse(fs.readFileSync(path.join(__dirname, 'opensea-listings.json'), 'utf8'));

function answer(url) {
  if (/^\/api\/v2\/listings\/collection\/[^/]+\/all$/.test(url.pathname)) {
    return { listings };
  }
  if (/^\/api\/v2\/orders\/[^/]+\/seaport\/listings$/.test(url.pathname)) {
    const contract = (url.searchParams.get('asset_contract_address') || '').toLowerCase();
    const tokenId = url.searchParams.get('token_ids');
    return {
      listings: listings.filter((listing) => listing.protocol_data.parameters.offer.some(
        (offer) => offer.token.toLowerCase() === contract && offer.identifierOrCriteria === tokenId)),
    };
  }
  return null;
}

http.createServer((req, res) => {
  const body = req.method === 'GET' ? answer(new URL(req.url, 'http://127.0.0.1')) : null;
  res.writeHead(body ? 200 : 404, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body || { errors: ['not found'] }));
}).listen(4600, '127.0.0.1', () => console.log('OpenSea stand-in on 127.0.0.1:4600'));
